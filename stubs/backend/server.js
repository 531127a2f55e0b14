// Stand-in for the dispatch backend: REST login/voice-token/sos, a socket.io endpoint and the UDP voice relay.
'use strict';
const fs = require('fs');
const path = require('path');
const https = require('https');
const dgram = require('dgram');
const crypto = require('crypto');

const PORT = Number(process.env.PORT || 443);
const UDP_PORT = Number(process.env.UDP_PORT || 7443);
const UDP_BIND = '127.0.0.1';
const UDP_HOST = 'dispatch.example';          // the offer names the host, the JVM's hosts file resolves it
const RTC_URL = 'wss://dispatch.example/rtc';
const PING_MS = 2000;
const UDP_LIVE_MS = 6000;                     // a path heard from this recently carries DOWN frames
const FAIL_LIMIT = 5, FAIL_WINDOW_MS = 60000; // failed logins per company+user before the lock
const VOICE_TOKEN_S = 6 * 3600;
const PUSH_EVENTS = new Set(['session:end', 'session:disconnected', 'voice:mute', 'voice:engine', 'voice:stop',
    'voice:floor', 'office:talking', 'office:stopped', 'voice:udp']);

const log = (...a) => console.log(new Date().toISOString().slice(11, 23), ...a);
const noop = () => {};
const fn = (f) => (typeof f === 'function' ? f : noop);
const num = (v) => (typeof v === 'number' && Number.isFinite(v) ? v : null);

// ── accounts and in-memory state ────────────────────────────────────
const companies = new Map();   // lower-case code -> company
function loadAccounts(file) {
    for (const c of JSON.parse(fs.readFileSync(file, 'utf8')).companies) {
        companies.set(String(c.code).toLowerCase(), {
            code: c.code, floor: c.floor === 'single' ? 'single' : 'multi', accounts: c.accounts || [],
            holder: null, sos: [], positions: new Map(), clients: new Set(),
        });
    }
}
const idOf = (c, a) => `${c.code}/${a.username}`;
const tokens = new Map();      // token -> {c, a, id, voice}
const failures = new Map();    // company/user -> {times, until}
const engines = new Map();     // identity -> engine set by an office push
const secret = crypto.randomBytes(32);
let lastBid = 0;
const nextBid = () => (lastBid = (lastBid % 0xffff) + 1);   // fits the 16-bit bid of the UDP frames

function findAccount(code, user) {
    const c = companies.get(String(code).trim().toLowerCase());
    const u = String(user).trim().toLowerCase();
    return { c, a: c && c.accounts.find((a) => String(a.username).toLowerCase() === u) };
}
function wellFormed(a) {
    return typeof a.name === 'string' && a.name !== '' && typeof a.companyName === 'string'
        && ['taxi', 'tracking', 'jobs'].includes(a.mode) && Array.isArray(a.features)
        && ['livekit', 'relay'].includes(a.voiceEngine) && ['driver', 'office'].includes(a.role)
        && typeof a.enabled === 'boolean';
}
function sameSecret(x, y) {
    const h = (s) => crypto.createHash('sha256').update(String(s)).digest();
    return typeof x === 'string' && crypto.timingSafeEqual(h(x), h(y));
}
const hasVoice = (a) => a.role === 'office' || (Array.isArray(a.features) && a.features.includes('ptt_sos'));

// ── REST ────────────────────────────────────────────────────────────
function send(res, code, body, headers = {}) {
    res.writeHead(code, { 'Content-Type': 'application/json', ...headers });
    res.end(JSON.stringify(body));
}
function bearer(req) {
    const m = /^Bearer\s+(\S+)$/i.exec(req.headers.authorization || '');
    return (m && tokens.get(m[1])) || null;
}

function login(body, res) {
    const code = String(body.companyCode ?? ''), user = String(body.username ?? '');
    const key = `${code.trim().toLowerCase()}/${user.trim().toLowerCase()}`;
    const now = Date.now();
    const f = failures.get(key) || { times: [], until: 0 };
    if (f.until > now) {
        const wait = Math.ceil((f.until - now) / 1000);
        return send(res, 429, { error: 'rate_limited', retryAfter: wait }, { 'Retry-After': String(wait) });
    }
    const { c, a } = findAccount(code, user);
    if (!a || !sameSecret(body.password, a.password)) {
        f.times = f.times.filter((t) => now - t < FAIL_WINDOW_MS).concat(now);
        if (f.times.length >= FAIL_LIMIT) { f.until = now + FAIL_WINDOW_MS; f.times = []; }
        failures.set(key, f);
        log('login refused', key);
        return send(res, 401, { error: 'bad_credentials' });
    }
    if (!wellFormed(a)) { log('account record malformed', key); return send(res, 500, { error: 'server_error' }); }
    if (!a.enabled) return send(res, 403, { error: 'not_enabled' });
    failures.delete(key);
    const id = idOf(c, a);
    const token = crypto.randomBytes(24).toString('base64url');
    tokens.set(token, { c, a, id, voice: null });
    log('login', id);
    send(res, 200, { token, name: a.name, companyName: a.companyName, mode: a.mode, features: a.features,
        voiceEngine: engines.get(id) || a.voiceEngine });
}

function mintVoiceToken(s) {
    const b64 = (o) => Buffer.from(JSON.stringify(o)).toString('base64url');
    const iat = Math.floor(Date.now() / 1000);
    const body = `${b64({ alg: 'HS256', typ: 'JWT' })}.${b64({ sub: s.id, name: s.a.name, room: s.c.code, iat,
        exp: iat + VOICE_TOKEN_S, jti: crypto.randomBytes(8).toString('hex') })}`;
    return { jwt: `${body}.${crypto.createHmac('sha256', secret).update(body).digest('base64url')}`, exp: iat + VOICE_TOKEN_S };
}
function voiceToken(s, body, res) {
    if (!hasVoice(s.a)) return send(res, 403, { error: 'not_enabled' });
    // Kept until asked for a fresh one or close to expiry.
    if (body.fresh === true || !s.voice || s.voice.exp * 1000 < Date.now() + 60000) s.voice = mintVoiceToken(s);
    const officeIds = s.c.accounts.filter((a) => a.role === 'office').map((a) => idOf(s.c, a));
    send(res, 200, { url: RTC_URL, token: s.voice.jwt, officeIds });
}

function sos(s, body, res) {
    const rec = { account: s.id, lat: num(body.lat), lng: num(body.lng), at: new Date().toISOString() };
    s.c.sos.push(rec);
    log('sos', JSON.stringify(rec));
    send(res, 200, { ok: true });
}

function officeState(s, res) {
    if (s.a.role !== 'office') return send(res, 403, { error: 'forbidden' });
    const drivers = {};
    for (const [id, p] of s.c.positions) drivers[id] = p;
    send(res, 200, { company: s.c.code, floor: s.c.floor, sos: s.c.sos, drivers,
        online: [...s.c.clients].map((p) => p.id) });
}

const routes = { '/api/driver/login': login, '/api/driver/voice-token': voiceToken, '/api/driver/sos': sos };
function handle(req, res) {
    const url = new URL(req.url, 'https://dispatch.example');
    if (req.method === 'GET' && url.pathname === '/api/office/state') {
        const s = bearer(req);
        return s ? officeState(s, res) : send(res, 401, { error: 'unauthorized' });
    }
    const route = routes[url.pathname];
    if (req.method !== 'POST' || !route) return send(res, 404, { error: 'not_found' });
    const chunks = [];
    let size = 0;
    req.on('data', (d) => { size += d.length; if (size <= 65536) chunks.push(d); });
    req.on('end', () => {
        if (size > 65536) return send(res, 413, { error: 'too_large' });
        let body;
        try { body = size ? JSON.parse(Buffer.concat(chunks).toString('utf8')) : {}; } catch { body = null; }
        if (!body || typeof body !== 'object') return send(res, 400, { error: 'bad_json' });
        if (route === login) return login(body, res);
        const s = bearer(req);
        if (!s) return send(res, 401, { error: 'unauthorized' });
        route(s, body, res);
    });
}

// ── UDP wire format (UdpCodec) ──────────────────────────────────────
const KIND = { BIND: 1, BOUND: 2, PING: 3, PONG: 4, UP: 5, DOWN: 6 };
const CTR_LIMIT = 1n << 40n;
const dirOf = (k) => ([1, 3, 5].includes(k) ? 1 : [2, 4, 6].includes(k) ? 2 : 0);
function nonce(dir, ctr) {
    const n = Buffer.alloc(12);
    n[0] = dir;
    n.writeBigUInt64BE(BigInt(ctr), 4);
    return n;
}
function encode(kind, sid, ctr, key, plain) {
    const h = Buffer.alloc(20);
    h[0] = 0x54; h[1] = 0x46; h[2] = 1; h[3] = kind;
    sid.copy(h, 4);
    h.writeBigUInt64BE(BigInt(ctr), 12);
    const c = crypto.createCipheriv('aes-128-gcm', key, nonce(dirOf(kind), ctr));
    c.setAAD(h);
    return Buffer.concat([h, c.update(plain), c.final(), c.getAuthTag()]);
}
// keyOf(sid) gives the key for a session id, or null; the header is the AAD.
function decode(buf, keyOf, expectDir) {
    if (buf.length < 36 || buf.length > 1200 || buf[0] !== 0x54 || buf[1] !== 0x46 || buf[2] !== 1) return null;
    const kind = buf[3];
    if (dirOf(kind) === 0 || (expectDir && dirOf(kind) !== expectDir)) return null;
    const sid = buf.subarray(4, 12), ctr = buf.readBigInt64BE(12);
    const key = keyOf(sid);
    if (!key || ctr <= 0n || ctr >= CTR_LIMIT) return null;
    try {
        const d = crypto.createDecipheriv('aes-128-gcm', key, nonce(dirOf(kind), ctr));
        d.setAAD(buf.subarray(0, 20));
        d.setAuthTag(buf.subarray(buf.length - 16));
        const plain = Buffer.concat([d.update(buf.subarray(20, buf.length - 16)), d.final()]);
        return { kind, sid: Buffer.from(sid), ctr: Number(ctr), plain };
    } catch { return null; }
}
function downPlain(bid, seq, from, opus) {
    const f = Buffer.from(from, 'utf8');
    const h = Buffer.alloc(7);
    h.writeUInt16BE(bid & 0xffff, 0); h.writeUInt32BE(seq >>> 0, 2); h[6] = f.length & 0xff;
    return Buffer.concat([h, f, opus]);
}
// 64-position window like the app's ReplayWindow: each counter is taken once.
class ReplayWindow {
    constructor() { this.bits = 0n; this.top = 0; }
    accept(ctr) {
        if (ctr <= 0) return false;
        if (ctr > this.top) {
            const shift = ctr - this.top;
            this.bits = shift >= 64 ? 1n : ((this.bits << BigInt(shift)) | 1n) & 0xffffffffffffffffn;
            this.top = ctr;
            return true;
        }
        const off = this.top - ctr;
        if (off >= 64) return false;
        const flag = 1n << BigInt(off);
        if (this.bits & flag) return false;
        this.bits |= flag;
        return true;
    }
}

// ── UDP relay ───────────────────────────────────────────────────────
const udpSessions = new Map();   // sid hex -> {sid, key, me, addr, heardAt, bound, ctr, replay}
let udp = null;

function offerUdp(me) {
    closeUdp(me);
    const u = { sid: crypto.randomBytes(8), key: crypto.randomBytes(16), me, addr: null, heardAt: 0,
        bound: false, ctr: 0, replay: new ReplayWindow() };
    me.udp = u;
    udpSessions.set(u.sid.toString('hex'), u);
    me.socket.emit('voice:udp', { v: 1, sid: u.sid.toString('base64'), key: u.key.toString('base64'),
        host: UDP_HOST, port: UDP_PORT, pingMs: PING_MS });
}
function closeUdp(me) {
    if (me.udp) udpSessions.delete(me.udp.sid.toString('hex'));
    me.udp = null;
}
function sendUdp(u, kind, plain) {
    if (!u.addr || !udp) return;
    u.ctr += 1;
    udp.send(encode(kind, u.sid, u.ctr, u.key, plain), u.addr.port, u.addr.address);
}
const udpLive = (p) => p.udp && p.udp.bound && Date.now() - p.udp.heardAt < UDP_LIVE_MS;

function onDatagram(buf, rinfo) {
    const p = decode(buf, (sid) => udpSessions.get(sid.toString('hex'))?.key, 1);
    if (!p) return;
    const u = udpSessions.get(p.sid.toString('hex'));
    if (!u || !u.replay.accept(p.ctr)) return;
    // The last authenticated source address is where replies go.
    u.addr = { address: rinfo.address, port: rinfo.port };
    u.heardAt = Date.now();
    if (p.kind === KIND.BIND) {
        if (!u.bound) log('udp bound', u.me.id, `${rinfo.address}:${rinfo.port}`);
        u.bound = true;
        sendUdp(u, KIND.BOUND, Buffer.alloc(0));
    } else if (p.kind === KIND.PING) {
        sendUdp(u, KIND.PONG, p.plain.subarray(0, 1));
    } else if (p.kind === KIND.UP && p.plain.length >= 7) {
        const b = u.me.burst;
        if (!b || p.plain.readUInt16BE(0) !== b.bid) return;   // not the sender's open burst
        relayFrame(u.me, p.plain.readUInt32BE(2), p.plain.subarray(6));
    }
}

// ── voice bursts ────────────────────────────────────────────────────
const who = (me) => ({ id: me.id, name: me.name, office: me.office });
const holderOf = (me) => ({ id: me.id, name: me.name, role: me.office ? 'office' : 'driver', target: me.burst?.target || 'all' });
// Everyone else in the company with voice; "office" bursts reach office clients only.
const audience = (me, target) => [...me.c.clients].filter((p) => p.id !== me.id
    && (target === 'office' ? p.office : hasVoice(p.a)));

function setHolder(c, me) {
    c.holder = me;
    for (const p of c.clients) p.socket.emit('voice:floor', { holder: me ? holderOf(me) : null });
}

function startBurst(me, m, ack) {
    if (!hasVoice(me.a)) return ack({ ok: false, reason: 'not_enabled' });
    const c = me.c, target = m?.target === 'office' ? 'office' : 'all';
    const rate = Number.isInteger(m?.rate) ? m.rate : 16000;
    const h = c.holder;
    if (c.floor === 'single' && h && h !== me) {
        // The office takes the floor from a driver; anyone else waits.
        if (!me.office || h.office) return ack({ ok: false, reason: 'busy', holder: holderOf(h) });
        h.socket.emit('voice:stop', { reason: 'preempted', by: who(me) });
        endBurst(h);
    }
    if (me.burst) endBurst(me);
    const b = me.burst = { bid: nextBid(), target, rate, maxSeq: -1, frames: 0 };
    ack({ ok: true, bid: b.bid });
    if (c.floor === 'single') setHolder(c, me);
    log('burst start', me.id, target, 'bid', b.bid);
    for (const p of audience(me, target)) {
        p.socket.emit('voice:start', { v: 1, from: who(me), bid: b.bid, rate, target });
        if (me.office && !p.office) p.socket.emit('office:talking', { userId: me.id, name: me.name });
    }
}

function relayFrame(me, seq, opus) {
    const b = me.burst;
    if (!b || opus.length === 0 || opus.length > 1000) return;
    const okSeq = Number.isInteger(seq) && seq >= 0 && seq <= 0xffffffff;
    if (okSeq && seq > b.maxSeq) b.maxSeq = seq;
    b.frames += 1;
    for (const p of audience(me, b.target)) {
        if (okSeq && udpLive(p)) sendUdp(p.udp, KIND.DOWN, downPlain(b.bid, seq, me.id, opus));
        else p.socket.emit('voice:frame', { v: 1, from: me.id, bid: b.bid, seq: okSeq ? seq : -1 }, opus);
    }
}

// lastSeq is the sender's own count when it ended the burst, else the highest seq relayed.
function endBurst(me, lastSeq) {
    const b = me.burst;
    if (!b) return;
    me.burst = null;
    const end = { v: 1, from: me.id, bid: b.bid };
    const last = Number.isInteger(lastSeq) ? lastSeq : b.maxSeq;
    if (last >= 0 || Number.isInteger(lastSeq)) end.lastSeq = last;
    log('burst end', me.id, 'bid', b.bid, 'frames', b.frames);
    for (const p of audience(me, b.target)) {
        p.socket.emit('voice:end', end);
        if (me.office && !p.office) p.socket.emit('office:stopped', { userId: me.id });
    }
    if (me.c.holder === me) setHolder(me.c, null);
}

// ── office pushes ───────────────────────────────────────────────────
function officePush(me, m, ack) {
    if (!me.office) return ack({ ok: false, error: 'forbidden' });
    const event = m?.event, data = m?.data && typeof m.data === 'object' ? m.data : {};
    if (!PUSH_EVENTS.has(event)) return ack({ ok: false, error: 'bad_event' });
    const [code, user] = String(m.to || '').split('/');
    const { c, a } = findAccount(code || '', user || '');
    if (c !== me.c || !a || a.role !== 'driver') return ack({ ok: false, error: 'unknown_driver' });
    const id = idOf(c, a);
    const peers = [...c.clients].filter((p) => p.id === id);
    if (event === 'session:end') for (const [t, s] of tokens) if (s.id === id) tokens.delete(t);
    if (event === 'voice:engine') {
        const known = ['relay', 'livekit'].includes(data.engine);
        if (known) engines.set(id, data.engine);
        if (['single', 'multi'].includes(data.floor) && data.floor !== c.floor) {
            c.floor = data.floor;
            // The floor is the company's: every driver with voice is told, each with its own engine,
            // since the app reads the floor only next to an engine it knows. The addressed driver
            // reads it from the push itself when that names a known engine.
            for (const p of c.clients) {
                if (p.office || !hasVoice(p.a) || (p.id === id && known)) continue;
                p.socket.emit('voice:engine', { engine: engines.get(p.id) || p.a.voiceEngine, floor: c.floor });
            }
        }
    }
    for (const p of peers) {
        if (event === 'voice:udp') {
            // An "off" closes the driver's path; anything else hands it a fresh session.
            if (data.off) { closeUdp(p); p.socket.emit(event, { v: 1, off: true }); } else offerUdp(p);
        } else if (event === 'session:end' || event === 'session:disconnected') {
            // The driver's answer (or two seconds) ends its connection.
            p.socket.timeout(2000).emit(event, data, () => p.socket.disconnect(true));
        } else {
            p.socket.emit(event, data);
            if (event === 'voice:stop') endBurst(p);
        }
    }
    log('office push', event, '->', id, 'delivered', peers.length);
    ack({ ok: true, delivered: peers.length });
}

// ── socket.io ───────────────────────────────────────────────────────
function attachSockets(server) {
    const { Server } = require('socket.io');
    const io = new Server(server, { maxHttpBufferSize: 1e6 });
    io.use((socket, next) => {
        const s = tokens.get(socket.handshake.auth?.token);
        if (!s) return next(new Error('unauthorized'));
        socket.data.session = s;
        next();
    });
    io.on('connection', (socket) => {
        const s = socket.data.session;
        const me = { id: s.id, name: s.a.name, office: s.a.role === 'office', a: s.a, c: s.c, socket,
            burst: null, udp: null };
        s.c.clients.add(me);
        log('connected', me.id, me.office ? '(office)' : '');
        if (!me.office && hasVoice(s.a)) {
            socket.emit('voice:engine', { engine: engines.get(me.id) || s.a.voiceEngine, floor: s.c.floor });
            offerUdp(me);
        }
        socket.on('location', (p, ack) => {
            const lat = num(p?.lat), lng = num(p?.lng);
            if (lat === null || lng === null) return fn(ack)({ ok: false, error: 'bad_position' });
            const rec = { lat, lng, speed: num(p.speed), bearing: num(p.bearing), accuracy: num(p.accuracy),
                ts: num(p.ts), receivedAt: Date.now() };
            const e = s.c.positions.get(me.id) || { last: null, count: 0 };
            if (!e.last || (rec.ts ?? 0) >= (e.last.ts ?? 0)) e.last = rec;
            e.count += 1;
            s.c.positions.set(me.id, e);
            fn(ack)({ ok: true });
        });
        socket.on('voice:start', (m, ack) => startBurst(me, m, fn(ack)));
        socket.on('voice:frame', (m, data) => {
            const b = me.burst;
            if (!b || !Buffer.isBuffer(data) || (m?.bid != null && m.bid !== b.bid)) return;
            relayFrame(me, Number.isInteger(m?.seq) ? m.seq : -1, data);
        });
        socket.on('voice:end', (m, ack) => {
            if (me.burst && (m?.bid == null || m.bid === me.burst.bid)) endBurst(me, Number.isInteger(m?.seq) ? m.seq : undefined);
            fn(ack)({ ok: true });
        });
        socket.on('video:state', (m, ack) => {
            const v = { from: me.id, channelSlug: m?.channelSlug ?? null, signingKey: m?.signingKey ?? null,
                sourceKey: m?.sourceKey ?? null };
            for (const p of s.c.clients) if (p.office) p.socket.emit('video:state', v);
            fn(ack)({ ok: true });
        });
        socket.on('office:push', (m, ack) => officePush(me, m, fn(ack)));
        socket.on('disconnect', (why) => {
            s.c.clients.delete(me);
            endBurst(me);
            closeUdp(me);
            log('disconnected', me.id, why);
        });
    });
    return io;
}

function main() {
    loadAccounts(process.env.ACCOUNTS || path.join(__dirname, 'accounts.json'));
    const certs = path.join(__dirname, 'certs');
    const server = https.createServer({ key: fs.readFileSync(path.join(certs, 'server.key')),
        cert: fs.readFileSync(path.join(certs, 'server.crt')) }, handle);
    const io = attachSockets(server);
    udp = dgram.createSocket('udp4');
    udp.on('message', onDatagram);
    udp.on('error', (e) => log('udp error', e.message));
    udp.bind(UDP_PORT, UDP_BIND, () => log(`udp relay on ${UDP_BIND}:${UDP_PORT}`));
    server.listen(PORT, () => log(`https + socket.io on port ${PORT}`));
    const stop = () => { log('stopping'); io.close(); udp.close(); server.close(); process.exit(0); };
    process.on('SIGTERM', stop);
    process.on('SIGINT', stop);
}

main();
