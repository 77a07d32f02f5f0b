// Stand-in for the embedded Node.js server (not part of this project): speaks NodeHost's protocol only.
// Started as `libnode.so --use-bundled-ca main.mjs` with DORVIVEX_SECRET and DORVIVEX_DATA (DORVIVEX_WEB is not used here).
import fs from 'node:fs';
import http from 'node:http';
import path from 'node:path';
import crypto from 'node:crypto';

const secret = process.env.DORVIVEX_SECRET;
const data = process.env.DORVIVEX_DATA;
const session = crypto.randomBytes(32).toString('hex');
const types = { '.txt': 'text/plain', '.html': 'text/html', '.json': 'application/json', '.pdf': 'application/pdf', '.png': 'image/png' };
const html = (s) => s.replace(/[&<>"]/g, (c) => `&#${c.charCodeAt(0)};`);
fs.mkdirSync(data, { recursive: true });

const server = http.createServer((req, res) => {
    const url = new URL(req.url, 'http://127.0.0.1');
    console.error(`${req.method} ${url.pathname}`);
    if (url.pathname === '/__open') {
        if (url.searchParams.get('k') !== secret) return res.writeHead(403).end('wrong key');
        return res.writeHead(302, { 'Set-Cookie': `session=${session}; Path=/; HttpOnly`, Location: '/app' }).end();
    }
    if (!(req.headers.cookie || '').split(/;\s*/).includes(`session=${session}`)) return res.writeHead(401).end('no session');
    if (url.pathname === '/app') {
        const items = fs.readdirSync(data).map((n) => `<li><a href="/files/${encodeURIComponent(n)}">${html(n)}</a></li>`);
        return res.writeHead(200, { 'Content-Type': 'text/html; charset=utf-8' })
            .end(`<!doctype html><meta charset="utf-8"><title>dorvivex</title><ul>${items.join('')}</ul>`);
    }
    if (url.pathname.startsWith('/files/')) {
        const name = path.basename(decodeURIComponent(url.pathname.slice(7)));
        const file = path.join(data, name);
        if (!fs.existsSync(file) || !fs.statSync(file).isFile()) return res.writeHead(404).end('not found');
        return res.writeHead(200, {
            'Content-Type': types[path.extname(name)] || 'application/octet-stream',
            'Content-Disposition': `attachment; filename="${name}"`,
        }).end(fs.readFileSync(file));
    }
    if (url.pathname === '/notice') {
        const p = url.searchParams;
        console.log('NOTICE ' + JSON.stringify({ title: p.get('title') || '', message: p.get('message') || '' }));
        return res.writeHead(204).end();
    }
    if (url.pathname === '/exit') {
        return res.writeHead(200).end('exiting', () => process.exit(Number(url.searchParams.get('code'))));
    }
    res.writeHead(404).end('not found');
});

server.listen(0, '127.0.0.1', () => console.log(`READY ${server.address().port}`));
