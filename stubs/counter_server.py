#!/usr/bin/env python3
"""Stand-in for the download-counter server that MainActivity.updatecounter() posts to.

Answers POST /localadservice/updatedownloadcount.php: counts posts per form field `packagename`
and answers JSON {"success": 1, "count": n}, or {"success": 0} when the name is missing or empty.
Usage: counter_server.py [port] (default 80, the port of the app's URL)."""
import json, sys, urllib.parse
from collections import Counter
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

counts = Counter()


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        if self.path.split("?")[0] != "/localadservice/updatedownloadcount.php":
            return self.send_error(404)
        body = self.rfile.read(int(self.headers.get("Content-Length", 0))).decode()
        name = urllib.parse.parse_qs(body).get("packagename", [""])[0]
        answer = {"success": 0}
        if name:
            counts[name] += 1
            answer = {"success": 1, "count": counts[name]}
        data = json.dumps(answer).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 80), Handler).serve_forever()
