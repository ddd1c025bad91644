#!/usr/bin/env python3
# Stand-in for the kiosk's page https://kiosk.sample.example, its API origin https://api.sample.example and its update server https://downloads.vendor.example.
"""Serves site/<host>/<path> over HTTPS on this machine, the host taken from the Host header.

The host names are pointed at 127.0.0.1 by start-kiosk.sh, and one certificate names them all, so
a single server answers for any of them. A folder answers with its index.html; anything missing
is a 404.
"""
import argparse
import http.server
import os
import ssl
import sys
import urllib.parse


def make_handler(root):
    root = os.path.realpath(root)

    class SiteHandler(http.server.BaseHTTPRequestHandler):
        server_version = "stand-in"

        def resolve(self):
            """The file for this request (a folder's index.html), or None when missing or outside root."""
            host = (self.headers.get("Host") or "").strip().lower().split(":")[0]
            path = urllib.parse.unquote(urllib.parse.urlsplit(self.path).path)
            parts = [p for p in path.split("/") if p not in ("", ".")]
            if not host or host in (".", "..") or "/" in host or ".." in parts:
                return None
            candidate = os.path.realpath(os.path.join(root, host, *parts))
            if os.path.isdir(candidate):
                candidate = os.path.join(candidate, "index.html")
            if not candidate.startswith(root + os.sep) or not os.path.isfile(candidate):
                return None
            return candidate

        def answer(self, with_body):
            path = self.resolve()
            if path is None:
                self.send_error(404)
                return
            with open(path, "rb") as f:
                body = f.read()
            self.send_response(200)
            self.send_header("Content-Type", content_type(path))
            self.send_header("Content-Length", str(len(body)))
            self.end_headers()
            if with_body:
                self.wfile.write(body)

        def do_GET(self):
            self.answer(True)

        def do_HEAD(self):
            self.answer(False)

        def log_message(self, fmt, *args):
            sys.stderr.write("serve.py: %s %s\n" % (self.headers.get("Host", "-") if self.headers else "-", fmt % args))

    return SiteHandler


class SiteServer(http.server.ThreadingHTTPServer):
    daemon_threads = True

    def handle_error(self, request, client_address):
        # One line, not a traceback, for a client that refuses the certificate or hangs up.
        sys.stderr.write("serve.py: %s: %s\n" % (client_address[0], sys.exc_info()[1]))


def content_type(path):
    ext = os.path.splitext(path)[1].lower()
    return {
        ".json": "application/json",
        ".txt": "text/plain; charset=utf-8",
        ".html": "text/html; charset=utf-8",
    }.get(ext, "application/octet-stream" if ext else "text/plain; charset=utf-8")


def main():
    here = os.path.dirname(os.path.abspath(__file__))
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=443)
    parser.add_argument("--cert", required=True, help="PEM certificate (chain) for both host names")
    parser.add_argument("--key", required=True, help="PEM private key")
    parser.add_argument("--root", default=os.path.join(here, "site"), help="folder holding one folder per host")
    args = parser.parse_args()

    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(args.cert, args.key)
    # Loopback only: the host names are pointed here, and nothing else should reach it.
    server = SiteServer(("127.0.0.1", args.port), make_handler(args.root))
    # The handshake runs in each request's thread, so a silent client cannot stall accepting.
    server.socket = context.wrap_socket(server.socket, server_side=True, do_handshake_on_connect=False)
    sys.stderr.write("serve.py: serving %s on https://127.0.0.1:%d\n" % (os.path.realpath(args.root), args.port))
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()


if __name__ == "__main__":
    main()
