#!/usr/bin/env python3
"""Stand-in for the live store's server (the company-direct store API and the app-update feed).

A small standard-library HTTP server on a loopback port, holding everything in memory.
Usage: python3 stubs/server.py [--port N] [--updates DIR]
It prints its API base URL (http://127.0.0.1:PORT/api/v1) as the first line on standard output.

Protocol (both sides are ours):
  GET  {base}/snapshot                    the store as the calling app and account may see it
  POST {base}/commands/{action}           JSON options in, JSON result out; a refused command
                                          answers 4xx with {"error": message}
  GET  {base}/updates/{applicationId}     the newest release of that app, from DIR/{applicationId}.json
                                          ({versionCode, versionName, file, size, sha256}), with its url
  GET  {base}/updates/files/{file}        the release file from DIR
"""
import argparse
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

PREFIX = '/api/v1'


class Handler(BaseHTTPRequestHandler):
    server_version = 'StoreStandIn/1'

    def log_message(self, fmt, *args):
        pass

    def base(self):
        return 'http://%s:%d%s' % (self.server.server_address[0], self.server.server_address[1], PREFIX)

    def answer(self, status, body, content_type='application/json'):
        data = body if isinstance(body, bytes) else json.dumps(body).encode()
        self.send_response(status)
        self.send_header('Content-Type', content_type)
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        path = self.path.split('?', 1)[0]
        if not path.startswith(PREFIX + '/'):
            return self.answer(404, {'error': 'Not found.'})
        parts = path[len(PREFIX) + 1:].split('/')
        if parts[0] == 'updates':
            return self.update(parts[1:])
        return self.answer(404, {'error': 'Not found.'})

    def update(self, parts):
        folder = self.server.updates
        if folder is None or len(parts) not in (1, 2) or any(p in ('', '.', '..') for p in parts):
            return self.answer(404, {'error': 'No release is published.'})
        if len(parts) == 2 and parts[0] == 'files':
            path = os.path.join(folder, parts[1])
            if not os.path.isfile(path):
                return self.answer(404, {'error': 'No such release file.'})
            with open(path, 'rb') as handle:
                return self.answer(200, handle.read(), 'application/vnd.android.package-archive')
        path = os.path.join(folder, parts[0] + '.json')
        if len(parts) != 1 or not os.path.isfile(path):
            return self.answer(404, {'error': 'No release is published for this app.'})
        with open(path) as handle:
            release = json.load(handle)
        release['url'] = '%s/updates/files/%s' % (self.base(), release['file'])
        return self.answer(200, release)


def main():
    parser = argparse.ArgumentParser(description=__doc__.split('\n')[0])
    parser.add_argument('--port', type=int, default=0)
    parser.add_argument('--updates', default=None, help='folder with release files and {applicationId}.json')
    args = parser.parse_args()
    server = ThreadingHTTPServer(('127.0.0.1', args.port), Handler)
    server.updates = args.updates
    print('http://127.0.0.1:%d%s' % (server.server_address[1], PREFIX), flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == '__main__':
    main()
