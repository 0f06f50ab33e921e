#!/usr/bin/env python3
"""Stand-in for the internet radio server that the playlist names (loopback only).

Serves on 127.0.0.1, port 8765 unless given as the first argument:
  /radio.pls   a .pls playlist naming this server's live stream
  /stream      the live stream: the bytes of radio.wav (beside this file), looped, at about 8 kB/s
  /7.html      the stream status page: listeners now, status, peak, maximum, unique, bitrate, song
  /remote.wav  radio.wav as a file to download
"""
import os
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

PORT = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
AUDIO = open(os.path.join(os.path.dirname(os.path.abspath(__file__)), 'radio.wav'), 'rb').read()
MAX_LISTENERS = 100
BITRATE = 64  # kbps of the 8 kHz 8-bit mono placeholder
SONG = 'Placeholder tone, looped'
lock = threading.Lock()
listeners = {'now': 0, 'peak': 0, 'unique': set()}


class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.0'

    def answer(self, body, content_type):
        self.send_response(200)
        self.send_header('Content-Type', content_type)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        path = self.path.split('?')[0]
        if path == '/radio.pls':
            pls = '[playlist]\nNumberOfEntries=1\nFile1=http://localhost:%d/stream\nTitle1=%s\nLength1=-1\nVersion=2\n' % (PORT, SONG)
            self.answer(pls.encode(), 'audio/x-scpls')
        elif path == '/7.html':
            with lock:
                fields = (listeners['now'], 1, listeners['peak'], MAX_LISTENERS, len(listeners['unique']), BITRATE, SONG)
            self.answer(('<html><body>%d,%d,%d,%d,%d,%d,%s</body></html>' % fields).encode(), 'text/html')
        elif path == '/remote.wav':
            self.answer(AUDIO, 'audio/wav')
        elif path == '/stream':
            self.stream()
        else:
            self.send_error(404)

    def stream(self):
        with lock:
            listeners['now'] += 1
            listeners['peak'] = max(listeners['peak'], listeners['now'])
            listeners['unique'].add('%s %s' % (self.client_address[0], self.headers.get('User-Agent')))
        try:
            self.send_response(200)
            self.send_header('Content-Type', 'audio/wav')
            self.send_header('icy-name', 'Placeholder radio')
            self.end_headers()
            while True:
                for start in range(0, len(AUDIO), 1000):
                    self.wfile.write(AUDIO[start:start + 1000])
                    time.sleep(0.125)
        except (BrokenPipeError, ConnectionResetError):
            pass
        finally:
            with lock:
                listeners['now'] -= 1


if __name__ == '__main__':
    print('radio stand-in on http://localhost:%d/radio.pls' % PORT, flush=True)
    ThreadingHTTPServer(('127.0.0.1', PORT), Handler).serve_forever()
