#!/usr/bin/env python3
"""A plain stand-in of the Vallavik ad exchange (adnetwork-core.vallavik.io) and event collector
(tags.vallavik.io) for local runs; it is not the real service and rebuilds no ad service.

It serves HTTPS on 127.0.0.1:443 with a certificate it makes at start for both host names,
writes a PKCS12 trust store for Java (password changeit) to the path given as its argument,
prints each request it gets and answers from what it is sent: every container id gets the same
four inventories (1 banner, 2 video, 3 native, 4 banner whose bids carry no markup, so that its
passback is used). It serves no video bytes: the VAST documents' media URLs answer 404.

    python3 stubs/server.py TRUSTSTORE.p12      (stops on SIGTERM or SIGINT)
"""
import gzip, json, os, signal, ssl, struct, subprocess, sys, tempfile, time, uuid, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

CORE = "https://adnetwork-core.vallavik.io"
DSP = {"id": "dsp-1", "url": CORE + "/v1/dsp/dsp-1/bid", "name": "Stand-in DSP", "deal_type": 0, "header_bidding": 1}
VIDEO = {"width": 480, "height": 360, "mimes": ["video/mp4"], "linearity": 1, "skip": 1, "skip_min": 5,
         "skip_after": 5, "start_delay": 0, "min_bitrate": 300, "max_bitrate": 1500, "min_duration": 5,
         "max_duration": 30, "protocols": [2, 3, 7], "loop": 0}
INVENTORIES = [
    {"id": 1, "format": "banner", "floor_price": 0.5, "metadata": {"width": 320, "height": 50, "responsive": True}},
    {"id": 2, "format": "video", "floor_price": 2.0, "metadata": VIDEO},
    {"id": 3, "format": "native-ads", "floor_price": 1.0, "metadata": {"width": 1200, "height": 627}},
    {"id": 4, "format": "banner", "floor_price": 0.5,
     "metadata": {"width": 300, "height": 250, "pass_back": CORE + "/v1/passback/4"}},
]
for inv in INVENTORIES:
    inv["platforms"] = [{"id": DSP["id"]}]


def png(w, h, rgb=(200, 200, 230)):
    """A plain one-colour PNG of w x h pixels."""
    chunk = lambda t, d: struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d))
    rows = (b"\0" + bytes(rgb) * w) * h
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


def markup(inv, imp, seat, bid_id):
    """The bid's adm for the inventory's format: banner HTML, a VAST URL, native JSON, or None."""
    meta, track = inv["metadata"], CORE + "/v1/t/%s?r={{REQUEST_ID}}&bid=" + bid_id
    if meta.get("pass_back"):
        return None
    if inv["format"] == "video":
        v = imp.get("video") or {}
        return "%s/v1/vast/%s?w=%s&h=%s&d=%s&type=%s" % (CORE, bid_id, v.get("w", meta["width"]), v.get("h", meta["height"]),
                                                         v.get("maxduration") or 15, (v.get("mimes") or ["video/mp4"])[0])
    if inv["format"] == "native-ads":
        img = lambda i, w, h: {"id": i, "img": {"url": "%s/v1/img/%dx%d.png" % (CORE, w, h), "w": w, "h": h}}
        text = lambda i, s: {"id": i, "data": {"value": s}}
        return json.dumps({
            "assets": [img(1, 80, 80), img(2, meta["width"], meta["height"]),
                       {"id": 3, "title": {"text": "Stand-in native ad %d" % inv["id"]}},
                       text(4, "Bid of %s for inventory %d" % (seat, inv["id"])), text(5, "Open"), text(6, "Stand-in")],
            "link": {"url": "%s/v1/landing/%d" % (CORE, inv["id"]), "clicktrackers": [track % "click"],
                     "fallback": "%s/v1/landing/%d" % (CORE, inv["id"])},
            "eventtrackers": [{"event": 1, "method": 1, "url": track % "render"}]})
    b = imp.get("banner") or {}
    w, h = b.get("w") or meta["width"], b.get("h") or meta["height"]
    return ('<a href="%s/v1/landing/%d"><div style="width:%spx;height:%spx">Stand-in banner of %s, '
            'price {{AUCTION_PRICE}}</div></a><img src="%s" width="1" height="1">'
            % (CORE, inv["id"], w, h, seat, track % "win" + "&price={{AUCTION_PRICE}}"))


def bid_response(req, seat):
    """One seat bid for the request's first impression, above the floor (the platform bids more)."""
    imp = req["imp"][0]
    inv_id = ((imp.get("ext") or {}).get("adnetwork") or {}).get("inventory_id")
    inv = next((i for i in INVENTORIES if i["id"] == inv_id), None)
    if inv is None:
        return None
    bid_id = uuid.uuid4().hex
    bid = {"id": bid_id, "impid": imp["id"], "price": inv["floor_price"] + (0.75 if seat != "core" else 0.25),
           "adm": markup(inv, imp, seat, bid_id),
           "ext": {"viewable_tracker": CORE + "/v1/t/viewable?r={{REQUEST_ID}}&bid=" + bid_id}}
    return {"id": req["id"], "seatbid": [{"seat": seat, "bid": [bid]}], "cur": "USD"}


def vast(bid_id, q):
    g = lambda k, d: q.get(k, [d])[0]
    t = CORE + "/v1/t/%s?bid=" + bid_id
    return ('<?xml version="1.0" encoding="UTF-8"?>\n<VAST version="4.0"><Ad id="%s"><InLine><AdSystem>Stand-in</AdSystem>'
            '<AdTitle>Stand-in video</AdTitle><Impression><![CDATA[%s]]></Impression><Creatives><Creative><Linear>'
            '<Duration>00:00:%02d</Duration><TrackingEvents><Tracking event="start"><![CDATA[%s]]></Tracking>'
            '<Tracking event="complete"><![CDATA[%s]]></Tracking></TrackingEvents><MediaFiles>'
            '<MediaFile delivery="progressive" type="%s" width="%s" height="%s"><![CDATA[%s/v1/media/%s]]></MediaFile>'
            '</MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>\n'
            % (bid_id, t % "impression", min(int(g("d", "15")), 59), t % "start", t % "complete",
               g("type", "video/mp4"), g("w", "480"), g("h", "360"), CORE, bid_id))


class Handler(BaseHTTPRequestHandler):
    def log_message(self, *args):
        pass

    def body(self):
        if self.headers.get("Transfer-Encoding", "").lower() == "chunked":
            data = b""
            while True:
                n = int(self.rfile.readline().split(b";")[0], 16)
                if n == 0:
                    while self.rfile.readline() not in (b"\r\n", b"\n", b""):
                        pass
                    break
                data += self.rfile.read(n)
                self.rfile.readline()
        else:
            data = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        return gzip.decompress(data) if self.headers.get("Content-Encoding") == "gzip" else data

    def answer(self, code, data=b"", kind="text/plain"):
        data = data.encode() if isinstance(data, str) else data
        self.send_response(code)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        self.route(None)

    def do_POST(self):
        self.route(self.body())

    def route(self, data):
        url = urlsplit(self.path)
        parts, q = url.path.strip("/").split("/"), parse_qs(url.query)
        host = (self.headers.get("Host") or "").split(":")[0]
        print("%s %s%s" % (self.command, host, self.path), flush=True)
        if parts[:2] == ["v1", "containers"] and len(parts) == 3:
            self.answer(200, json.dumps({"core": {"url": CORE + "/v1/bid"}, "platforms": [DSP], "position": 1,
                                         "capping": {"status": 0}, "tag": parts[2], "inventories": INVENTORIES}),
                        "application/json")
        elif self.command == "POST" and parts[-1] == "bid":
            req = json.loads(data)
            res = bid_response(req, parts[2] if parts[1] == "dsp" else "core")
            if res is None:
                print("  no inventory in the request: no bid", flush=True)
                return self.answer(204)
            bid = res["seatbid"][0]["bid"][0]
            print("  inventory %s imp %s: bid %s, price %.2f, %s" % (req["imp"][0]["ext"]["adnetwork"]["inventory_id"],
                  bid["impid"], bid["id"], bid["price"], "markup" if bid["adm"] else "no markup (passback)"), flush=True)
            self.answer(200, json.dumps(res), "application/json")
        elif url.path == "/v1/b" and self.command == "POST":
            if not (self.headers.get("Authorization") or "").endswith("@android"):
                return self.answer(401, "missing write key")
            batch = json.loads(data)
            for key, events in batch.items():
                for e in events if isinstance(events, list) else []:
                    print("  %s: %s %s" % (key, e.get("type"), e.get("event") or e.get("name") or e.get("userId") or ""), flush=True)
            self.answer(200, "OK")
        elif url.path == "/cdn-cgi/trace":
            self.answer(200, "h=%s\nip=%s\nts=%.3f\nvisit_scheme=https\nuag=%s\n"
                        % (host, self.client_address[0], time.time(), self.headers.get("User-Agent")))
        elif parts[:2] == ["v1", "vast"] and len(parts) == 3:
            self.answer(200, vast(parts[2], q), "application/xml")
        elif parts[:2] == ["v1", "passback"] or parts[:2] == ["v1", "landing"]:
            inv = next((i for i in INVENTORIES if str(i["id"]) == parts[-1]), INVENTORIES[0])
            self.answer(200, '<div style="width:%dpx;height:%dpx">Stand-in %s of inventory %d</div>'
                        % (inv["metadata"]["width"], inv["metadata"]["height"], parts[1], inv["id"]), "text/html")
        elif parts[:2] == ["v1", "img"] and parts[2].endswith(".png"):
            w, h = (min(int(n), 2000) for n in parts[2][:-4].split("x"))
            self.answer(200, png(w, h), "image/png")
        elif parts[:2] == ["v1", "t"]:
            self.answer(200, png(1, 1), "image/png")
        else:
            self.answer(404, "not served by the stand-in")


class Server(ThreadingHTTPServer):
    daemon_threads = True

    def handle_error(self, request, client_address):
        print("  connection error: %s" % sys.exc_info()[1], flush=True)


def main():
    store = os.path.abspath(sys.argv[1])
    tmp = tempfile.TemporaryDirectory()
    key, cert = os.path.join(tmp.name, "key.pem"), os.path.join(tmp.name, "cert.pem")
    subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "7", "-subj",
                    "/CN=adnetwork-core.vallavik.io", "-addext", "subjectAltName=DNS:adnetwork-core.vallavik.io,"
                    "DNS:tags.vallavik.io,DNS:localhost,IP:127.0.0.1", "-keyout", key, "-out", cert],
                   check=True, capture_output=True)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(cert, key)
    server = Server(("127.0.0.1", 443), Handler)
    server.socket = context.wrap_socket(server.socket, server_side=True, do_handshake_on_connect=False)
    # The trust store appears only once the server listens, so a caller can wait for it.
    if os.path.exists(store + ".part"):
        os.remove(store + ".part")
    subprocess.run(["keytool", "-importcert", "-noprompt", "-alias", "vallavik-stand-in", "-file", cert, "-keystore",
                    store + ".part", "-storetype", "PKCS12", "-storepass", "changeit"],
                   check=True, capture_output=True)
    os.replace(store + ".part", store)
    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
    print("stand-in of adnetwork-core.vallavik.io and tags.vallavik.io on https://127.0.0.1:443, trust store %s"
          % store, flush=True)
    try:
        server.serve_forever()
    except (KeyboardInterrupt, SystemExit):
        pass
    finally:
        server.server_close()
        tmp.cleanup()
        print("stand-in stopped", flush=True)


if __name__ == "__main__":
    main()
