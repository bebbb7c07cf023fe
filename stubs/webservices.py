#!/usr/bin/env python3
"""Stand-in for the web services whose hosts the app names: Strava's sign-in and upload, the share
server, openrouteservice's directions, the route push server, the map provider list with a tile
endpoint, and the Gmail API's send. It is none of them: it answers what the app sends from what it
is sent, keeps what it is given in memory, routes in straight lines from point to point, and signs
in whoever asks.

    python3 stubs/webservices.py DIR [PORT]

It makes DIR/cert.pem and DIR/key.pem (openssl) for those hosts and localhost, DIR/keystore.p12
with both (for the tests' own mail server) and DIR/truststore.p12 (keytool) holding the
certificate, both with the password "changeit", then listens on 127.0.0.1:PORT (8443) as an HTTPS proxy that answers CONNECT
for those hosts and ends TLS itself. The app reaches it with the JVM
settings -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=PORT
-Djavax.net.ssl.trustStore=DIR/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit
"""
import base64
import json
import math
import os
import secrets
import socketserver
import ssl
import struct
import subprocess
import sys
import threading
import time
import zlib
from email.parser import BytesParser
from email.policy import HTTP
from http.server import BaseHTTPRequestHandler
from urllib.parse import parse_qs, quote, unquote, urlsplit

STRAVA, SHARE, ORS, PUSH, PROVIDERS, GMAIL = ("www.strava.com", "www.gpslogger.example", "api.openrouteservice.org",
                                              "www.routeserver.example", "www.provider-config.example", "www.googleapis.com")
HOSTS = (STRAVA, SHARE, ORS, PUSH, PROVIDERS, GMAIL)
PROFILES = {"driving-car": 50, "driving-hgv": 40, "cycling-regular": 18, "cycling-road": 25, "cycling-mountain": 14,
            "cycling-electric": 22, "foot-walking": 5, "foot-hiking": 4, "wheelchair": 4}  # km/h
lock = threading.Lock()
codes, tokens, refresh_tokens, uploads, shares, pushed, mails = set(), {}, {}, [], {}, [], []


def make_certificate(folder):
    os.makedirs(folder, exist_ok=True)
    cert, key, keystore, store = (os.path.join(folder, name) for name in ("cert.pem", "key.pem", "keystore.p12", "truststore.p12"))
    subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "30", "-keyout", key,
                    "-out", cert, "-subj", "/CN=web services stand-in",
                    "-addext", "subjectAltName=DNS:localhost," + ",".join("DNS:" + host for host in HOSTS)], check=True, capture_output=True)
    if os.path.exists(store):
        os.remove(store)
    subprocess.run(["openssl", "pkcs12", "-export", "-in", cert, "-inkey", key, "-name", "webservices", "-out", keystore,
                    "-passout", "pass:changeit"], check=True, capture_output=True)
    subprocess.run(["keytool", "-importcert", "-noprompt", "-alias", "webservices", "-file", cert, "-keystore", store,
                    "-storetype", "PKCS12", "-storepass", "changeit"], check=True, capture_output=True)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(cert, key)
    return context


def form(handler, body):
    """The fields of a multipart/form-data body, as bytes, by name."""
    message = BytesParser(policy=HTTP).parsebytes(b"Content-Type: " + handler.headers["Content-Type"].encode() + b"\r\n\r\n" + body)
    return {part.get_param("name", header="content-disposition"): part.get_payload(decode=True)
            for part in message.iter_parts()} if message.is_multipart() else {}


def distance(a, b):
    """Metres between two (lat, lon) points on a sphere."""
    lat1, lat2, dlat, dlon = map(math.radians, (a[0], b[0], b[0] - a[0], b[1] - a[1]))
    h = math.sin(dlat / 2) ** 2 + math.cos(lat1) * math.cos(lat2) * math.sin(dlon / 2) ** 2
    return 2 * 6371000 * math.asin(math.sqrt(h))


def course(a, b):
    lat1, lat2, dlon = map(math.radians, (a[0], b[0], b[1] - a[1]))
    y = math.sin(dlon) * math.cos(lat2)
    x = math.cos(lat1) * math.sin(lat2) - math.sin(lat1) * math.cos(lat2) * math.cos(dlon)
    return math.degrees(math.atan2(y, x)) % 360


def turn(before, at, after):
    """openrouteservice's step type for the turn at a point: straight 6, slight 4/5, turn 0/1, sharp 2/3."""
    change = (course(at, after) - course(before, at) + 540) % 360 - 180
    if abs(change) < 10:
        return 6, "Continue straight"
    kind, word = (4, "slight ") if abs(change) < 45 else (0, "") if abs(change) < 135 else (2, "sharp ")
    return (kind + 1, "Turn " + word + "right") if change > 0 else (kind, "Turn " + word + "left")


def polyline(points):
    """Google's encoded polyline of (lat, lon, elevation) points, 1e5 and 1e2 as openrouteservice sends it."""
    out, previous = [], (0, 0, 0)
    for point in points:
        current = (round(point[0] * 1e5), round(point[1] * 1e5), round(point[2] * 1e2))
        for value, last in zip(current, previous):
            delta = value - last
            delta = ~(delta << 1) if delta < 0 else delta << 1
            while delta >= 0x20:
                out.append(chr((0x20 | delta & 0x1f) + 63))
                delta >>= 5
            out.append(chr(delta + 63))
        previous = current
    return "".join(out)


def route(profile, coordinates, geojson):
    """A route through the given [lon, lat] points in straight lines: one segment a leg, a turn at each point between."""
    points = [(c[1], c[0], 0.0) for c in coordinates]
    speed = PROFILES[profile] / 3.6
    segments, total = [], 0.0
    for i in range(len(points) - 1):
        length = distance(points[i], points[i + 1])
        total += length
        if i == 0:
            kind, text = 11, "Head " + ("north", "east", "south", "west")[int((course(points[0], points[1]) + 45) % 360 // 90)]
        else:
            kind, text = turn(points[i - 1], points[i], points[i + 1])
        steps = [{"distance": round(length, 1), "duration": round(length / speed, 1), "type": kind, "instruction": text,
                  "name": "-", "way_points": [i, i + 1]}]
        if i == len(points) - 2:
            steps.append({"distance": 0.0, "duration": 0.0, "type": 10, "instruction": "Arrive at your destination",
                          "name": "-", "way_points": [i + 1, i + 1]})
        segments.append({"distance": round(length, 1), "duration": round(length / speed, 1), "steps": steps})
    lats, lons = [p[0] for p in points], [p[1] for p in points]
    bbox = [min(lons), min(lats), max(lons), max(lats)]
    summary = {"distance": round(total, 1), "duration": round(total / speed, 1)}
    way_points = list(range(len(points)))
    if geojson:
        return {"type": "FeatureCollection", "bbox": bbox, "features": [{
            "type": "Feature", "bbox": bbox, "geometry": {"type": "LineString", "coordinates": [[p[1], p[0], p[2]] for p in points]},
            "properties": {"segments": segments, "summary": summary, "way_points": way_points}}]}
    return {"bbox": bbox, "routes": [{"summary": summary, "segments": segments, "bbox": bbox,
                                      "geometry": polyline(points), "way_points": way_points}]}


def png(width, height, rgb):
    raw = (b"\0" + bytes(rgb) * width) * height

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def utf(text):
    data = text.encode("utf-8")
    return struct.pack(">H", len(data)) + data


def provider_list():
    """The provider list in the app's stream format (version 4): name and tile URL coded with the app's key."""
    key = bytes([80, 76, 65, 67, 69, 72, 79, 76, 68, 69, 82])

    def coded(text):
        return utf("".join(chr(ord(c) ^ key[i % len(key)]) for i, c in enumerate(text)))
    out = struct.pack(">iii", 4, 2, 1)
    for name, style in (("Plain tiles, light", "light"), ("Plain tiles, dark", "dark")):
        url = "https://" + PROVIDERS + "/appsrv/map/tile/" + style + "/{z}/{x}/{y}.png"
        out += coded(name) + coded(url) + struct.pack(">i", 1) + utf("Tiles drawn by the stand-in") + utf("plain_" + style)
        out += utf("@\u00b5@") + utf("f")
    return out


class Service(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def answer(self, status, body=b"", kind="application/json", headers=()):
        if not isinstance(body, bytes):
            body = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        for name, value in headers:
            self.send_header(name, value)
        self.end_headers()
        self.wfile.write(body)

    def bearer(self):
        value = self.headers.get("Authorization", "")
        return value[7:] if value.startswith("Bearer ") else None

    def do_GET(self):
        self.serve(b"")

    def do_POST(self):
        self.serve(self.rfile.read(int(self.headers.get("Content-Length", 0))))

    def serve(self, body):
        host = self.headers.get("Host", "").split(":")[0]
        url = urlsplit(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        with lock:
            {STRAVA: self.strava, SHARE: self.share, ORS: self.ors, PUSH: self.push, PROVIDERS: self.providers,
             GMAIL: self.gmail}.get(host, lambda *a: self.answer(404, {"error": "unknown host"}))(url.path, query, body)

    def strava(self, path, query, body):
        now = int(time.time())
        if path == "/oauth/authorize":
            code = secrets.token_hex(20)
            codes.add(code)
            location = query["redirect_uri"] + "?state=&code=" + code + "&scope=read," + quote(query.get("scope", ""))
            self.answer(302, b"", "text/plain", [("Location", location)])
        elif path == "/oauth/token":
            fields = {k: v.decode() for k, v in form(self, body).items()}
            grant = fields.get("grant_type")
            if grant == "authorization_code" and fields.get("code") in codes:
                codes.discard(fields["code"])
            elif grant == "refresh_token" and fields.get("refresh_token") in refresh_tokens:
                tokens.pop(refresh_tokens.pop(fields["refresh_token"]), None)
            else:
                return self.answer(400, {"message": "Bad Request", "errors": [{"resource": "Application", "field": grant, "code": "invalid"}]})
            access, refresh = secrets.token_hex(20), secrets.token_hex(20)
            tokens[access], refresh_tokens[refresh] = now + 21600, access
            self.answer(200, {"token_type": "Bearer", "access_token": access, "refresh_token": refresh,
                              "expires_at": now + 21600, "expires_in": 21600})
        elif tokens.get(self.bearer(), 0) <= now:
            self.answer(401, {"message": "Authorization Error", "errors": [{"resource": "Athlete", "field": "access_token", "code": "invalid"}]})
        elif path == "/oauth/deauthorize":
            token = self.bearer()
            tokens.clear()
            refresh_tokens.clear()
            self.answer(200, {"access_token": token})
        elif path == "/api/v3/uploads":
            fields = form(self, body)
            if not fields.get("file") or fields.get("data_type", b"").decode() not in ("fit", "fit.gz", "gpx", "gpx.gz", "tcx", "tcx.gz"):
                return self.answer(400, {"message": "Bad Request", "errors": [{"resource": "Upload", "field": "file", "code": "invalid"}]})
            uploads.append(fields)
            self.answer(201, {"id": len(uploads), "id_str": str(len(uploads)), "external_id": fields.get("name", b"").decode(),
                              "error": None, "status": "Your activity is still being processed.", "activity_id": None})
        else:
            self.answer(404, {"message": "Record Not Found"})

    def share(self, path, query, body):
        if path == "/appsrv/gpsl/upload.php":
            fields = form(self, body)
            if not fields.get("uuid") or "file" not in fields:
                return self.answer(400, b"missing uuid or file", "text/plain")
            shares[fields["uuid"].decode().upper()] = fields["file"]
            self.answer(200, b"OK", "text/plain")
        elif path == "/appsrv/gpsl/remove.php":
            uuid = form(self, body).get("uuid", b"").decode().upper()
            if shares.pop(uuid, None) is None:
                return self.answer(404, b"not shared", "text/plain")
            self.answer(200, b"OK", "text/plain")
        elif path == "/appsrv/gpsl/index.html" and query.get("uuid", "").upper() in shares:
            self.answer(200, shares[query["uuid"].upper()], "application/octet-stream",
                        [("Content-Disposition", "attachment; filename=" + query["uuid"] + ".gpl")])
        else:
            self.answer(404, b"not shared", "text/plain")

    def ors(self, path, query, body):
        parts = path.split("/")
        if len(parts) != 5 or parts[1:3] != ["v2", "directions"] or parts[4] not in ("json", "geojson"):
            return self.answer(404, {"error": {"code": 2099, "message": "not found"}})
        if not self.headers.get("Authorization"):
            return self.answer(403, {"error": "Access to this API has been disallowed"})
        if parts[3] not in PROFILES:
            return self.answer(400, {"error": {"code": 2003, "message": "Parameter 'profile' has incorrect value of '" + parts[3] + "'."}})
        try:
            coordinates = json.loads(body)["coordinates"]
            if len(coordinates) < 2:
                raise ValueError
        except (ValueError, KeyError, TypeError):
            return self.answer(400, {"error": {"code": 2001, "message": "Parameter 'coordinates' is missing or has too few points."}})
        self.answer(200, route(parts[3], coordinates, parts[4] == "geojson"))

    def push(self, path, query, body):
        now = time.time()
        if path == "/appsrv/route/push/push.php":
            try:
                coordinates = json.loads(body)["coordinates"]
                pushed.append((now, (coordinates[0][1], coordinates[0][0]), route("foot-walking", coordinates, False)["routes"][0]))
                self.answer(200, {"ok": True})
            except (ValueError, KeyError, TypeError, IndexError):
                self.answer(400, {"reason": "FILENOTFOUND"})
        elif path == "/appsrv/route/push/fetch.php":
            recent = [p for p in pushed if now - p[0] < 15 * 60]
            try:
                here = (float(query["lat"]), float(query["lng"]))
            except (KeyError, ValueError):
                return self.answer(200, {"reason": "NORESULT"})
            near = [p for p in recent if distance(here, p[1]) < 1000]
            if near:
                self.answer(200, near[-1][2])
            else:
                self.answer(200, {"reason": "NORESULTDISTANCE" if recent else "NORESULTINLAST15MIN" if pushed else "NORESULT"})
        else:
            self.answer(404, {"reason": "FILENOTFOUND"})

    def providers(self, path, query, body):
        parts = path.split("/")
        if path == "/appsrv/map/getprovider_droid2022.php":
            self.answer(200, provider_list(), "application/octet-stream")
        elif len(parts) == 8 and parts[1:4] == ["appsrv", "map", "tile"] and parts[4] in ("light", "dark"):
            z, x, y = int(parts[5]), int(parts[6]), int(parts[7].split(".")[0])
            light = parts[4] == "light"
            shade = (x + y) % 2 * 40 + z * 4
            self.answer(200, png(256, 256, (255 - shade, 250 - shade, 230) if light else (30 + shade, 40 + shade, 60)), "image/png")
        else:
            self.answer(404, b"", "text/plain")

    def gmail(self, path, query, body):
        parts = path.split("/")
        if len(parts) != 7 or parts[1:4] != ["gmail", "v1", "users"] or parts[5:] != ["messages", "send"]:
            return self.answer(404, {"error": {"code": 404, "message": "Not Found"}})
        if not self.bearer():
            return self.answer(401, {"error": {"code": 401, "message": "Request is missing required authentication credential."}})
        try:
            raw = json.loads(body)["raw"]
            message = base64.urlsafe_b64decode(raw + "=" * (-len(raw) % 4))
        except (ValueError, KeyError, TypeError):
            return self.answer(400, {"error": {"code": 400, "message": "Invalid value for ByteString"}})
        mails.append((unquote(parts[4]), message))
        self.answer(200, {"id": "%016x" % len(mails), "threadId": "%016x" % len(mails), "labelIds": ["SENT"]})

    def log_message(self, fmt, *args):
        sys.stderr.write("%s %s\n" % (self.headers.get("Host", "") if hasattr(self, "headers") else "", fmt % args))


class Tunnel(socketserver.StreamRequestHandler):
    """Answers CONNECT to a served host, then speaks TLS with the certificate made for them."""

    def handle(self):
        request = self.rfile.readline().decode("latin-1").split()
        while self.rfile.readline() not in (b"\r\n", b"\n", b""):
            pass
        if len(request) < 2 or request[0] != "CONNECT" or request[1].rsplit(":", 1)[0] not in HOSTS:
            self.wfile.write(b"HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\n\r\n")
            return
        self.wfile.write(b"HTTP/1.1 200 Connection established\r\n\r\n")
        self.wfile.flush()
        try:
            Service(self.server.context.wrap_socket(self.connection, server_side=True), self.client_address, self.server)
        except (ssl.SSLError, ConnectionError):
            pass


class Proxy(socketserver.ThreadingTCPServer):
    allow_reuse_address = True
    daemon_threads = True


if __name__ == "__main__":
    proxy = Proxy(("127.0.0.1", int(sys.argv[2]) if len(sys.argv) > 2 else 8443), Tunnel)
    proxy.context = make_certificate(sys.argv[1])
    print("web services stand-in on 127.0.0.1:%d" % proxy.server_address[1], flush=True)
    proxy.serve_forever()
