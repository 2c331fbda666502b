#!/usr/bin/env python3
# Stand-in for the SynoRo backend API (not the real one), serving api_data.json on localhost:
#   GET /regions, /servers, /regions/{id}/config, /servers/{id}/config; an unknown path or id is 404.
# Usage: python3 stubs/api_server.py [PORT]   (default 8765)
import json, os, sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

DATA = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "api_data.json")))
CONFIG_KEYS = ("port", "uuid", "publicKey", "shortId", "sni", "flow", "security", "allowInsecure")


def route(path):
    parts = path.strip("/").split("/")
    if parts == ["regions"]:
        return [{"id": r["id"], "name": r["name"], "flag": r["flag"], "server_count": len(r["servers"])}
                for r in DATA["regions"]]
    if parts == ["servers"]:
        return [{k: s[k] for k in ("id", "name", "ip_address", "is_active")} for s in DATA["custom_servers"]]
    if len(parts) == 3 and parts[2] == "config":
        if parts[0] == "regions":
            region = next((r for r in DATA["regions"] if r["id"] == parts[1] and r["servers"]), None)
            # A region's config is that of its first server.
            return region and region["servers"][0]
        if parts[0] == "servers":
            server = next((s for s in DATA["custom_servers"] if str(s["id"]) == parts[1]), None)
            return server and dict({k: server[k] for k in CONFIG_KEYS}, address=server["ip_address"], name=server["name"])
    return None


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        body = route(self.path)
        self.send_response(200 if body is not None else 404)
        self.send_header("Content-Type", "application/json")
        self.end_headers()
        self.wfile.write(json.dumps(body if body is not None else {"error": "not found"}).encode())


ThreadingHTTPServer(("localhost", int(sys.argv[1]) if len(sys.argv) > 1 else 8765), Handler).serve_forever()
