#!/usr/bin/env python3
"""Stand-in for the trial server that TrialManager posts its run info to.

POST /getRunInfo with the app's JSON body answers {"installDate": ms}: the time this server first
saw the body's vendorId, kept in a JSON file, so a reinstall does not restart the trial.
Usage: python3 trial_server.py [port] [store-file]   (defaults: 8080, trial-installs.json)
"""
import json
import sys
import time
from http.server import BaseHTTPRequestHandler, HTTPServer

STORE = sys.argv[2] if len(sys.argv) > 2 else "trial-installs.json"


def load():
    try:
        with open(STORE) as f:
            return json.load(f)
    except (OSError, ValueError):
        return {}


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        if self.path != "/getRunInfo":
            self.send_error(404)
            return
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        try:
            vendor_id = str(json.loads(body)["vendorId"])
        except (ValueError, KeyError, TypeError):
            self.send_error(400, "vendorId missing")
            return
        installs = load()
        if vendor_id not in installs:
            installs[vendor_id] = int(time.time() * 1000)
            with open(STORE, "w") as f:
                json.dump(installs, f)
        answer = json.dumps({"installDate": installs[vendor_id]}).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(answer)))
        self.end_headers()
        self.wfile.write(answer)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
    HTTPServer(("localhost", port), Handler).serve_forever()
