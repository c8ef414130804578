#!/usr/bin/env python3
"""Stand-in for the store's catalogue and billing servers, for local runs and tests.

Python 3 standard library only. Serves the family API (list/detail/children/download_plus,
template detail, licence), the crash reporter (crm_v1/api/log, each report written to the log),
the billing API (qr, buyPhase/scanCode, buyPhase/purchasedList) and the downloadable files,
all computed from store/catalog.json and store/files/ next to this file.

    python3 stubs/standin.py [--port 80] [--host 127.0.0.1] [--root stubs/store] [--catalog catalog.json] [--base URL]

Paths are matched on their suffix after collapsing repeated slashes, so
http://pay.store.example/family/api//app/detail.do works. Parameters come from the query string
and the form body alike. Replies carry exact-case Content-Length, no gzip, Connection: close.
Generated download/icon URLs use --base, or else the request's Host header
(http://pay.store.example when the app asks; pair with stubs/hosts).
"""
import argparse, itertools, json, os, re, signal, sys, threading, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlencode, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
ARGS = None
LOCK = threading.Lock()
DOWNLOADS = {}                 # packageName -> download_plus count (in memory)
TRADES = itertools.count(1)    # qr trade numbers
MIME = {'.apk': 'application/vnd.android.package-archive', '.png': 'image/png',
        '.obb': 'application/octet-stream'}
INTERNAL = ('file', 'icon', 'children', 'metapkg')   # catalogue keys not sent as APP fields


def catalog():
    with open(os.path.join(ARGS.root, ARGS.catalog), encoding='utf-8') as f:
        return json.load(f)


def file_path(name):
    p = os.path.join(ARGS.root, 'files', os.path.basename(name or ''))
    return p if name and os.path.isfile(p) else None


class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'
    server_version = 'standin/1.0'

    note = ''

    def log_request(self, code='-', size='-'):
        self.log_message('%s %s -> %s', self.command, self.note or self.path, code)

    def log_message(self, fmt, *args):
        sys.stderr.write('standin %s %s\n' % (self.address_string(), fmt % args))
        sys.stderr.flush()

    # ---- plumbing -------------------------------------------------------------------------
    def base(self):
        if ARGS.base:
            return ARGS.base.rstrip('/')
        host = self.headers.get('Host')
        return 'http://' + host if host else 'http://pay.store.example'

    def params(self):
        url = urlsplit(self.path)
        q = parse_qs(url.query, keep_blank_values=True)
        n = int(self.headers.get('Content-Length') or 0)
        body = self.body = self.rfile.read(n).decode('utf-8', 'replace') if n > 0 else ''
        for k, v in parse_qs(body, keep_blank_values=True).items():
            q.setdefault(k, []).extend(v)
        return re.sub('/+', '/', url.path), {k: v[0] for k, v in q.items()}

    def send(self, code, body, ctype, extra=()):
        self.send_response(code)
        self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(len(body)))
        for k, v in extra:
            self.send_header(k, v)
        self.send_header('Connection', 'close')
        self.end_headers()
        self.close_connection = True
        if self.command != 'HEAD':
            self.wfile.write(body)

    def json(self, obj, code=200):
        self.send(code, json.dumps(obj, ensure_ascii=False).encode('utf-8'),
                  'application/json; charset=UTF-8')

    # ---- catalogue ------------------------------------------------------------------------
    def app(self, e, index):
        """A catalogue entry as the camelCase APP object AppInfo.parse reads."""
        a = {k: v for k, v in e.items() if k not in INTERNAL}
        base, p = self.base(), file_path(e.get('file'))
        mtime = int(os.path.getmtime(p) * 1000) if p else 0
        icon = base + '/files/' + e['icon'] if e.get('icon') else ''
        with LOCK:
            count = DOWNLOADS.get(e['packageName'], 0)
        a.update(id=str(index + 1), fileName=e.get('file', ''), iconUrl=icon,
                 downloadUrl=base + '/files/' + e['file'] if e.get('file') else '',
                 byteSize=os.path.getsize(p) if p else 0, createTime=mtime, modifyTime=mtime,
                 displayCount=count, score=e.get('score', 4.5),
                 screens=[{'url': icon}] if icon else [])
        a.setdefault('price', 0)
        return a

    def find(self, entries, pkg):
        for i, e in enumerate(entries):
            if e['packageName'] == pkg:
                return i, e
        return None, None

    def route(self, path, p):
        cat = catalog()
        apps, pkg = cat.get('apps', []), p.get('packageName', '')
        i, e = self.find(apps, pkg)
        if path.endswith('/app/detail.do'):
            if e is None:
                return self.json({'success': False, 'code': 'NOT_FOUND', 'message': 'no such app: ' + pkg})
            return self.json({'success': True, 'code': '0', 'message': 'OK', 'data': self.app(e, i)})
        if path.endswith('/app/list.do'):
            kids = {c for a in apps for c in a.get('children', [])}
            top = [self.app(a, j) for j, a in enumerate(apps) if a['packageName'] not in kids]
            page, size = max(1, int(p.get('page') or 1)), max(1, int(p.get('pageSize') or 20))
            rows = top[(page - 1) * size:page * size]
            return self.json({'success': True, 'code': '0', 'message': 'OK',
                              'data': {'total': len(top), 'page': page, 'pageSize': size, 'rows': rows,
                                       'apps': rows, 'data': {'total': len(top), 'apps': rows}}})
        if path.endswith('/app/children.do'):
            rows = [self.app(c, j) for name in (e or {}).get('children', [])
                    for j, c in [self.find(apps, name)] if c is not None]
            return self.json({'success': True, 'code': '0', 'message': 'OK',
                              'data': {'total': len(rows), 'rows': rows, 'apps': rows}})
        if path.endswith('/app/download_plus.do'):
            if e is None and self.find(cat.get('templates', []), pkg)[1] is None:
                return self.json({'success': False, 'code': 'NOT_FOUND', 'message': 'no such app: ' + pkg})
            with LOCK:
                DOWNLOADS[pkg] = n = DOWNLOADS.get(pkg, 0) + 1
            return self.json({'success': True, 'code': '0', 'message': 'OK', 'data': n})
        if path.endswith('/template/detail.do'):
            j, t = self.find(cat.get('templates', []), pkg)
            if t is None:
                return self.json({'success': False, 'code': 'NOT_FOUND', 'message': 'no such template: ' + pkg})
            a = self.app(t, j)
            return self.json({'success': True, 'code': '0', 'message': 'OK', 'data': {
                k: a[k] for k in ('packageName', 'name', 'versionCode', 'versionName', 'downloadUrl',
                                  'iconUrl', 'fileName', 'byteSize')}})
        if path.endswith('/app/licence.do'):
            return self.json({'success': False, 'code': 'LICENCE_REFUSED', 'message': 'licence refused: ' + pkg})
        if path.endswith('/crm_v1/api/log'):   # the crash reporter: each report goes to the log
            sys.stderr.write('standin crash report SOLLEVIK-DEVICE-ID=%s SOLLEVIK-CRASH-TIME=%s\n%s\n' % (
                self.headers.get('SOLLEVIK-DEVICE-ID'), self.headers.get('SOLLEVIK-CRASH-TIME'), self.body))
            return self.json({'success': True})
        # ---- billing --------------------------------------------------------------------------
        if path.endswith('/family/api/qr'):
            trade = 'T%s%04d' % (time.strftime('%Y%m%d%H%M%S'), next(TRADES))
            pay = '%s/pay/%s?%s&via=' % (self.base(), trade,
                                         urlencode({'packageName': pkg, 'price': (e or {}).get('price', 0)}))
            return self.json({'success': True, 'code': '0', 'message': 'OK',
                              'data': {'tradeNo': trade, 'weixin': pay + 'weixin', 'aliPay': pay + 'alipay'}})
        if path.endswith('/buyPhase/scanCode'):
            return self.json({'success': False, 'code': 'UNPAID',
                              'message': 'not paid: ' + p.get('tradeNo', '')})
        if path.endswith('/buyPhase/purchasedList'):
            return self.json({'success': True, 'code': '0', 'message': 'OK', 'data': [
                {'packageName': x if isinstance(x, str) else x['packageName']} for x in cat.get('purchased', [])]})
        return self.json({'success': False, 'code': 'NO_ROUTE', 'message': 'no route: ' + path}, 404)

    # ---- files ----------------------------------------------------------------------------
    def serve_file(self, path):
        f = file_path(path.rsplit('/', 1)[-1]) if '/files/' in path else None
        if f is None:
            return self.json({'success': False, 'code': 'NO_ROUTE', 'message': 'no file: ' + path}, 404)
        size = os.path.getsize(f)
        ctype = MIME.get(os.path.splitext(f)[1], 'application/octet-stream')
        m = re.match(r'bytes=(\d+)-(\d*)$', (self.headers.get('Range') or '').strip())
        if not m:
            with open(f, 'rb') as fh:
                data = fh.read()
            return self.send(200, data, ctype, [('Content-Range', 'bytes 0-%d/%d' % (size - 1, size)),
                                                ('Accept-Ranges', 'bytes')])
        a = int(m.group(1))
        if a >= size:   # nothing left: the downloader only reads "/total"
            return self.send(206, b'', ctype, [('Content-Range', 'bytes */%d' % size)])
        b = min(int(m.group(2)), size - 1) if m.group(2) and int(m.group(2)) >= a else size - 1
        with open(f, 'rb') as fh:
            fh.seek(a)
            data = fh.read(b - a + 1)
        self.send(206, data, ctype, [('Content-Range', 'bytes %d-%d/%d' % (a, b, size)),
                                     ('Accept-Ranges', 'bytes')])

    def handle_any(self):
        try:
            path, p = self.params()
            self.note = '%s %s' % (path, p)
            if self.command in ('GET', 'HEAD') and '/files/' in path:
                return self.serve_file(path)
            self.route(path, p)
        except Exception as ex:   # never leave the client hanging
            self.json({'success': False, 'code': 'ERROR', 'message': repr(ex)}, 500)

    def do_GET(self):
        self.handle_any()

    def do_POST(self):
        self.handle_any()

    def do_HEAD(self):
        self.handle_any()


def main():
    global ARGS
    ap = argparse.ArgumentParser(description=__doc__.split('\n')[0])
    ap.add_argument('--host', default='127.0.0.1')
    ap.add_argument('--port', type=int, default=80)
    ap.add_argument('--root', default=os.path.join(HERE, 'store'))
    ap.add_argument('--catalog', default='catalog.json', help='catalogue file under --root')
    ap.add_argument('--base', default=None, help='prefix of generated URLs (default: from Host header)')
    ARGS = ap.parse_args()
    server = ThreadingHTTPServer((ARGS.host, ARGS.port), Handler)
    server.daemon_threads = True
    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
    print('listening on %s:%d' % (ARGS.host, ARGS.port), flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()
        print('standin stopped', flush=True)


if __name__ == '__main__':
    main()
