#!/usr/bin/env python3
"""Stand-in for the IP camera or Wi-Fi router that the viewer app talks to, for running and
testing the app on one machine. It is not the device's firmware: it keeps its own state in memory
and answers the JSON commands of connect.HttpConnector (POST /json/<Command>, reply
{"<Command>Result": "OK"|error, ...}), serves snapshot.jpg, the recording file lists and files of
a folder it fills with small files, takes talk-back uploads, answers UDP discovery in the format
discovery/UdpDiscovery parses, and serves the two vendor firmware lists (point their .example
names at 127.0.0.1 with stubs/camera/hosts and -Djdk.net.hosts.file, and listen on port 80).

  python3 stubs/camera/camera.py --port 9090 --user admin --password admin
      [--folder DIR] [--udp-port 10000] [--listen PORT ...] [--uid UID] [--model MODEL]
      [--firmware VERSION] [--expired] [--no-relay] [--router --camera NAME,MAC,PORT,UID ...]
      [--host ADDRESS]
"""
import argparse, base64, json, os, re, secrets, shutil, socket, socketserver, struct, threading, time
from datetime import datetime, timedelta
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl, quote, unquote, urlsplit

# Commands a device in setup (access point) mode answers without a login token.
OPEN_COMMANDS = {"Login", "GetWlanSiteSurvey", "SetWlanConnection"}


def solid_jpeg(rgb, width=64, height=48):
    """A baseline JPEG of one colour: each 8x8 block has only its DC term (quantizer 1)."""
    r, g, b = rgb
    comps = [0.299 * r + 0.587 * g + 0.114 * b,
             128 - 0.168736 * r - 0.331264 * g + 0.5 * b,
             128 + 0.5 * r - 0.418688 * g - 0.081312 * b]
    dc_bits = [0, 1, 5, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0]  # standard luminance DC table
    codes, code, k = {}, 0, 0
    for length, count in enumerate(dc_bits, 1):
        for _ in range(count):
            codes[k] = (code, length)
            code, k = code + 1, k + 1
        code <<= 1
    out, acc, nbits = bytearray(), 0, 0

    def put(value, length):
        nonlocal acc, nbits
        acc, nbits = (acc << length) | (value & ((1 << length) - 1)), nbits + length
        while nbits >= 8:
            byte = (acc >> (nbits - 8)) & 0xFF
            out.append(byte)
            if byte == 0xFF:
                out.append(0)
            nbits -= 8

    prev = [0, 0, 0]
    for _ in range((width // 8) * (height // 8)):
        for c in range(3):
            dc = int(round(8 * (comps[c] - 128)))
            diff, prev[c] = dc - prev[c], dc
            cat = abs(diff).bit_length()
            put(*codes[cat])
            if cat:
                put(diff if diff > 0 else diff - 1, cat)
            put(0, 1)  # end of block: the AC table holds only this symbol
    if nbits:
        put(0x7F, 8 - nbits)

    def seg(marker, body):
        return struct.pack(">HH", marker, len(body) + 2) + body

    header = b"\xff\xd8" + seg(0xFFDB, b"\x00" + b"\x01" * 64)
    header += seg(0xFFC0, struct.pack(">BHHB", 8, height, width, 3) + b"\x01\x11\x00\x02\x11\x00\x03\x11\x00")
    header += seg(0xFFC4, b"\x00" + bytes(dc_bits) + bytes(range(12)))
    header += seg(0xFFC4, b"\x10" + bytes([1] + [0] * 15) + b"\x00")
    header += seg(0xFFDA, b"\x03\x01\x00\x02\x00\x03\x00\x00\x3f\x00")
    return header + bytes(out) + b"\xff\xd9"


def i420_avi(width, height, frames, luma):
    """An uncompressed I420 AVI (the form the player stand-in plays and records), 5 frames a second,
    each frame one gray level rising from luma."""
    size, usec = width * height * 3 // 2, 200000
    chunk = lambda tag, body: tag + struct.pack("<I", len(body)) + body
    avih = struct.pack("<14I", usec, size * 5, 0, 0x10, frames, 0, 1, size, width, height, 0, 0, 0, 0)
    strh = b"vidsI420" + struct.pack("<10I4H", 0, 0, 0, usec, 1000000, 0, frames, size, 0xFFFFFFFF, 0,
                                     0, 0, width, height)
    strf = struct.pack("<I2i2H4s5I", 40, width, height, 1, 12, b"I420", size, 0, 0, 0, 0)
    hdrl = b"hdrl" + chunk(b"avih", avih) + chunk(b"LIST", b"strl" + chunk(b"strh", strh) + chunk(b"strf", strf))
    movi = b"movi" + b"".join(chunk(b"00dc", bytes([(luma + 8 * i) % 256]) * (width * height)
                                     + b"\x80" * (size - width * height)) for i in range(frames))
    return chunk(b"RIFF", b"AVI " + chunk(b"LIST", hdrl) + chunk(b"LIST", movi))


def version_key(ver):
    """"v3.1.2b" -> (3, 1, 2): the leading digits of each dotted part."""
    return tuple(int(re.match(r"\d*", part).group() or 0) for part in ver.lstrip("v").split("."))


class Device:
    """The camera's (or router's) state, changed only by the commands it receives."""

    def __init__(self, args):
        self.args, self.lock = args, threading.Lock()
        self.tokens = set()
        self.firmware, self.fw_available = args.firmware, ("v3.2.0", "320")
        self.expired = args.expired
        self.mac = args.mac
        self.audio = dict(support=True, outputEnabled=True, inputEnabled=True, inputGain=5,
                          outputVolume=7, codec="G711", alarmLevel=3, bitRate=64, sampleRate=8000)
        self.camera = dict(brightness=50, contrast=50, saturation=50, sharpness=50, flicker=60,
                           mirror=0, daynight=0, supported=True)
        self.recording = dict(motionDetection=True, audioDetection=False, scheduleOn=False, alarmOn=True)
        mask = {}
        for i in (1, 2, 3):
            mask.update({"mask%d_enable" % i: False, "mask%d_x" % i: 100 * i, "mask%d_y" % i: 50 * i,
                         "mask%d_width" % i: 160, "mask%d_height" % i: 90})
        self.motion = dict(mask, mask1_sensitivity=3, mask2_sensitivity=3, mask3_sensitivity=3)
        self.privacy = dict(mask, maskenable=False)
        self.fisheye = dict(rx=0.48, ry=0.48, cx=0.5, cy=0.5)
        self.timelapse = None  # settings of the running time lapse
        self.mobiles = {}      # push token -> description
        self.gps = ("0", "0")
        self.controller = "000000000000"
        # the networks it sees; key is the passphrase a secured one takes (never sent out)
        self.networks = [dict(ssid="HomeNet", bssid="00:0c:43:00:00:01", encryptionType="AES",
                              authType="WPA2PSK", channel=6, signalLevel=80, key="homenet-key"),
                         dict(ssid="Guest", bssid="00:0c:43:00:00:02", encryptionType="NONE",
                              authType="OPEN", channel=11, signalLevel=35, key="")]
        self.station = dict(status="DISCONNECTED", ssid="", channel=0, signalStrength=0)
        self.cameras = []
        for spec in args.camera:
            name, mac, port, uid = (spec.split(",") + ["", "", "9090", ""])[:4]
            self.cameras.append(dict(name=name, mac=mac, port=int(port), httpsport=9091,
                                     uid=uid, agentPort=int(port)))
        self.make_files()

    # Files: <folder>/sd/<yyyyMMdd>/{alarm,schedule}/<yyyyMMddHHmmss>.{avi,jpg}, time lapses in
    # <folder>/sd/timelapse/; a router keeps the same layout per camera under <folder>/usb/<camera>/.
    def storage(self, network):
        return os.path.join(self.args.folder, "usb" if network or self.args.router else "sd")

    def make_files(self):
        roots = [os.path.join(self.storage(False), c["name"]) for c in self.cameras] \
            if self.args.router else [self.storage(False)]
        today = datetime.now().replace(hour=8, minute=30, second=0, microsecond=0)
        for root in roots:
            for days in (0, 1):
                day = today - timedelta(days=days)
                for event, minutes in (("alarm", (0, 15)), ("schedule", (45,))):
                    folder = os.path.join(root, day.strftime("%Y%m%d"), event)
                    os.makedirs(folder, exist_ok=True)
                    for m in minutes:
                        stamp = (day + timedelta(minutes=m)).strftime("%Y%m%d%H%M%S")
                        with open(os.path.join(folder, stamp + ".avi"), "wb") as f:
                            f.write(i420_avi(64, 48, 10, 40 * m % 256))
                        with open(os.path.join(folder, stamp + ".jpg"), "wb") as f:
                            f.write(solid_jpeg((40 * m % 256, 120, 200)))

    def record_time_lapse(self):
        """The running time lapse's frames, one an interval since it started: timelapse/<start>.avi."""
        folder = os.path.join(self.storage(False), "timelapse")
        os.makedirs(folder, exist_ok=True)
        start = self.timelapse["start"]
        frames = int((datetime.now() - start).total_seconds()) // max(1, int(self.timelapse.get("interval", 1))) + 1
        with open(os.path.join(folder, start.strftime("%Y%m%d%H%M%S") + ".avi"), "wb") as f:
            f.write(i420_avi(64, 48, min(frames, 50), 60))

    def day_folders(self, root):
        if not os.path.isdir(root):
            return []
        return sorted(d for d in os.listdir(root) if d.isdigit() and len(d) == 8)

    def playback_info(self, root):
        infos = []
        for day in self.day_folders(root):
            for ext, kind in ((".avi", "isVideo"), (".jpg", "isSnapshot")):
                count = {e: len([f for f in os.listdir(os.path.join(root, day, e)) if f.endswith(ext)])
                         if os.path.isdir(os.path.join(root, day, e)) else 0 for e in ("alarm", "schedule")}
                if count["alarm"] or count["schedule"]:
                    infos.append({"date": day, "alarmId": count["alarm"], "schedId": count["schedule"],
                                  "isVideo": kind == "isVideo", "isSnapshot": kind == "isSnapshot"})
        return infos

    def list_text(self, folder, ext):
        """One line per file: '<event>/<name> <size> <index>', as the playback lists read it."""
        event = os.path.basename(folder)
        names = sorted(f for f in os.listdir(folder) if f.endswith(ext)) if os.path.isdir(folder) else []
        return "".join("%s/%s %d %d\n" % (event, n, os.path.getsize(os.path.join(folder, n)), i + 1)
                       for i, n in enumerate(names))

    def snapshot(self):
        level = max(0, min(255, int(self.camera["brightness"] * 2.55)))
        return solid_jpeg((level, 255 - level, 160))

    def login_reply(self, body):
        if body.get("AdminUsername") != self.args.user or body.get("AdminPassword") != self.args.password:
            return {"LoginResult": "ERROR"}
        token = secrets.token_hex(8)
        self.tokens.add(token)
        return {"LoginResult": "OK", "UidInfo": self.args.uid, "Privilege": "admin",
                "MacAddress": self.mac, "ModelName": self.args.model, "Token": token,
                "FirmwareVersion": self.firmware, "FirmwareExpired": self.expired,
                "HasMic": not self.args.router, "HasSpeaker": not self.args.router,
                "RelaySupport": self.args.relay, "TimeLapse": not self.args.router,
                "MotionDetection": not self.args.router, "PrivacyMask": not self.args.router,
                "Longitude": self.gps[0], "Latitude": self.gps[1], "MobileControllerID": self.controller}

    def command(self, cmd, body, token, host, port):
        """Returns (result, extra reply fields)."""
        if cmd != "Login" and cmd not in OPEN_COMMANDS and token not in self.tokens:
            return "UNAUTHORIZED", {"LoginResult": "ERROR"}
        here = "http://%s:%d" % (host, port)
        if cmd == "Login":
            reply = self.login_reply(body)
            return reply.pop("LoginResult"), reply
        for name, table in (("AudioStreamSettings", self.audio), ("CameraSettings", self.camera),
                            ("RecordingSettings", self.recording), ("MotionDetectionSettings", self.motion),
                            ("PrivacyMaskSettings", self.privacy)):
            if cmd == "Get" + name:
                return "OK", {"Data": dict(table)}
            if cmd == "Set" + name:
                if any(k not in table for k in body):
                    return "ERROR_PARAMETER", {}
                table.update((k, v) for k, v in body.items() if k != "supported")  # read-only
                return "OK", {}
        if cmd == "GetVideoStreamSettings":
            return "OK", {"Data": [dict(url="rtsp://%s:%d" % (host, port), path="/stream%d" % i, port=port,
                                        codec=c, resolution=r, username=self.args.user,
                                        password=self.args.password)
                                   for i, (c, r) in enumerate((("H264", "1920x1080"), ("H264", "1280x720"),
                                                               ("MJPEG", "640x360")), 1)]}
        if cmd == "GetTwowayAudioInfo":
            return "OK", {"Data": dict(url=here + "/", path="audio.html", codec="PCM", port=port)}
        if cmd == "GetFisheyeProfile":
            return "OK", {"Data": dict(self.fisheye)}
        if cmd in ("GetTimeLapseStatus", "SetTimeLapse"):
            # a set is accepted (OK) unless it starts one while another runs; a stopped one leaves
            # its recording on the SD card
            status = "ERROR_IN_PROCESSING" if self.timelapse else "OK"
            if cmd == "SetTimeLapse" and not (body.get("ready") and self.timelapse):
                if self.timelapse:
                    self.record_time_lapse()
                self.timelapse, status = dict(body, start=datetime.now()) if body.get("ready") else None, "OK"
            free = shutil.disk_usage(self.args.folder).free // (1024 * 1024)
            return status, {"Data": dict(status=status, freespace=min(free, 2 ** 31 - 1))}
        if cmd == "GetMobileDeviceInformation":
            return "OK", {"Data": [dict(token=t, description=d) for t, d in self.mobiles.items()]}
        if cmd == "SetMobileDeviceInformation":
            if not body.get("token"):
                return "ERROR_PARAMETER", {}
            if body.get("enable"):
                self.mobiles[body["token"]] = body.get("description", "")
            else:
                self.mobiles.pop(body["token"], None)
            return "OK", {}
        if cmd == "SetGPSSettings":
            self.gps = (str(body.get("longitude", "0")), str(body.get("latitude", "0")))
            return "OK", {}
        if cmd == "SetMobileController":
            self.controller = str(body.get("id", self.controller))
            return "OK", {}
        if cmd == "GetDeviceStatus":
            return "OK", {"Data": dict(model=self.args.model, fwversion=self.firmware, wanip=host, wanmac=self.mac)}
        if cmd == "GetWlanStationStatus":
            return "OK", {"Data": dict(self.station)}
        if cmd == "GetWlanSiteSurvey":
            return "OK", {"Data": [{k: v for k, v in n.items() if k != "key"} for n in self.networks]}
        if cmd == "SetWlanConnection":
            net = next((n for n in self.networks if n["ssid"] == body.get("ssid")), None)
            if net is None or (net["encryptionType"] != "NONE" and body.get("password") != net["key"]):
                self.station = dict(status="DISCONNECTED", ssid=body.get("ssid", ""), channel=0, signalStrength=0)
                return "ERROR_CONNECT", {}
            self.station = dict(status="CONNECTED", ssid=net["ssid"], channel=net["channel"],
                                signalStrength=net["signalLevel"])
            return "OK", {}
        if cmd == "DoAutoFwUpgrade":
            if body.get("fwId") != self.fw_available[1]:
                return "ERROR_FIRMWARE_ID", {}
            self.firmware, self.expired = self.fw_available[0], False
            return "OK", {}
        if cmd == "GetIpcamList":
            return "OK", {"Data": self.cameras}
        if cmd == "GetIpcamSambaFolderList":
            root = self.storage(True)
            if not os.path.isdir(root):
                return "error_no_usb_device", {"Data": dict(list=[], desc="error_no_usb_device")}
            return "OK", {"Data": dict(list=sorted(os.listdir(root)), desc="")}
        if cmd in ("GetIpcamPlaybackInfo", "GetRouterPlaybackInfo"):
            root = self.storage(body.get("networkStorage", False))
            if cmd == "GetRouterPlaybackInfo":
                root = os.path.join(root, body.get("folder") or "")
            if not os.path.isdir(root):
                return "ERROR_NO_STORAGE", {}
            return "OK", {"Data": self.playback_info(root)}
        if cmd == "GetFileListByDate":
            network = body.get("storageType") == "NetworkStorage" or self.args.router
            day = "%04d%02d%02d" % (body.get("year", 0), body.get("month", 0), body.get("day", 0))
            # a camera's own SD card has no camera folders: the folder names one on a router's USB
            rel = "/".join(p for p in ("usb" if network else "sd", body.get("folder") if network else "", day) if p)
            if not os.path.isdir(os.path.join(self.args.folder, rel)):
                return "ERROR_NO_FILE", {}
            event = ".alarm" if body.get("eventType") == "ALARM" else ".sched"
            media = "video" if body.get("mediaType") == "VIDEO" else "image"
            return "OK", {"Data": dict(url=here, port=port, path=quote("/%s/%s_%s.lst" % (rel, event, media)))}
        return "ERROR_UNKNOWN_COMMAND", {}

    def firmware_list(self, query):
        """Both vendor lists: the newer firmware for this model and version, or an empty version."""
        model = query.get("model") or query.get("device[0][model]", "")
        ver = query.get("ver") or query.get("device[0][ver]", "")
        newer = model == self.args.model and version_key(ver) < version_key(self.fw_available[0])
        version, fwid = self.fw_available if newer else ("", "0")
        entry = {"release_date": "01-06-2024", "change_log": "Stability fixes" if newer else "0"}
        if "device[0][model]" in query:
            return {"fw_list": [dict(entry, model=model, ver=version, id=int(fwid), comment="Assigned",
                                     sku=query.get("device[0][sku]", ""), file_size=1048576,
                                     type=query.get("device[0][type]", ""))]}
        return dict(entry, version=version, id=fwid)


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def reply(self, code, body=b"", ctype="application/json", headers=()):
        self.send_response(code)
        for k, v in headers:
            self.send_header(k, v)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def read_body(self):
        if self.headers.get("Transfer-Encoding", "").lower() == "chunked":
            data = b""
            while True:
                size = int(self.rfile.readline().split(b";")[0], 16)
                data += self.rfile.read(size + 2)[:size]
                if size == 0:
                    return data
        return self.rfile.read(int(self.headers.get("Content-Length") or 0))

    def do_GET(self):
        self.handle_request(b"")

    def do_POST(self):
        self.handle_request(self.read_body())

    def handle_request(self, raw):
        dev, parts = self.server.device, urlsplit(self.path)
        path, port = unquote(parts.path), self.server.device.args.port
        host = self.headers.get("Host", "127.0.0.1").rsplit(":", 1)[0]
        with dev.lock:
            if path.startswith("/json/"):
                cmd = path[len("/json/"):].strip("/")
                if cmd == "Probe":
                    return self.reply(302, headers=[("Location", "http://%s:%d/" % (host, port))])
                try:
                    body = json.loads(raw.decode() or "{}")
                except ValueError:
                    body = None
                if not isinstance(body, dict):
                    result, extra = "ERROR_FORMAT", {}
                else:
                    result, extra = dev.command(cmd, body, self.headers.get("Token"), host, port)
                return self.reply(200, json.dumps(dict(extra, **{cmd + "Result": result})).encode())
            if path == "/snapshot.jpg":
                return self.reply(200, dev.snapshot(), "image/jpeg")
            if path in ("/ews/lastfwlist", "/epg/lastfwlist.php"):
                query = dict(parse_qsl(parts.query))
                query.update(parse_qsl(raw.decode(errors="replace")))
                return self.reply(200, json.dumps(dev.firmware_list(query)).encode())
            if path.endswith("audio.html"):
                expected = base64.b64encode(("%s:%s" % (dev.args.user, dev.args.password)).encode()).decode()
                ok = self.headers.get("Authorization", "") == "Basic " + expected
                return self.reply(200 if ok else 401, b"received %d bytes" % len(raw) if ok else b"")
            local = os.path.normpath(os.path.join(dev.args.folder, path.lstrip("/")))
            if not local.startswith(os.path.abspath(dev.args.folder)):
                return self.reply(403)
            name = os.path.basename(local)
            if name.endswith(".lst") and (name.startswith(".alarm_") or name.startswith(".sched_")):
                folder = os.path.join(os.path.dirname(local), "alarm" if name.startswith(".alarm") else "schedule")
                ext = ".avi" if name.endswith("_video.lst") else ".jpg"
                return self.reply(200, dev.list_text(folder, ext).encode(), "text/plain")
            if os.path.isfile(local):
                with open(local, "rb") as f:
                    return self.reply(200, f.read(), "application/octet-stream")
            return self.reply(404)

    def log_message(self, fmt, *args):
        if self.server.device.args.verbose:
            super().log_message(fmt, *args)


class Discovery(socketserver.BaseRequestHandler):
    """Request 53 4E 00 + 2 id bytes; reply 53 4E 01, the id, a 0 byte, then key=value pairs."""

    def handle(self):
        data, sock = self.request
        if len(data) < 5 or data[:3] != b"SN\x00":
            return
        dev, ip = self.server.device, self.server.server_address[0]
        a = dev.args
        fields = dict(model=a.model, name=a.name, ipaddr=ip if ip != "0.0.0.0" else "127.0.0.1",
                      appport=a.port, UID=a.uid, rtspport=a.port, audioport=a.port,
                      macaddr=dev.mac, storageport=a.port)
        text = "  " + "".join("%s=%s," % kv for kv in fields.items()) + "\r\n"
        sock.sendto(b"SN\x01" + data[3:5] + b"\x00" + text.encode(), self.client_address)


def main():
    p = argparse.ArgumentParser(description=__doc__.split("\n\n")[0])
    p.add_argument("--port", type=int, required=True, help="HTTP port of the JSON API and files")
    p.add_argument("--user", required=True)
    p.add_argument("--password", required=True)
    p.add_argument("--folder", default="camera-files", help="folder for the recordings it creates")
    p.add_argument("--udp-port", type=int, default=10000, help="discovery port, 0 for none")
    p.add_argument("--listen", type=int, action="append", default=[],
                   help="more ports with the same service, e.g. 80 for the firmware lists")
    p.add_argument("--uid", default="STND001")
    p.add_argument("--model", default="EWS1025CAM")
    p.add_argument("--firmware", default="v3.1.2", help="the version it runs until upgraded")
    p.add_argument("--expired", action="store_true", help="that version has expired (until upgraded)")
    p.add_argument("--no-relay", dest="relay", action="store_false", help="it has no relay support")
    p.add_argument("--name", default="Stand-in")
    p.add_argument("--mac", default="00:0c:43:12:34:56")
    p.add_argument("--router", action="store_true", help="act as a router with cameras behind it")
    p.add_argument("--camera", action="append", default=[], help="router: NAME,MAC,PORT,UID")
    p.add_argument("--host", default="0.0.0.0", help="address to listen on, e.g. 127.0.0.2")
    p.add_argument("--verbose", action="store_true")
    args = p.parse_args()
    args.folder = os.path.abspath(args.folder)
    device = Device(args)
    servers = []
    for port in [args.port] + args.listen:
        httpd = ThreadingHTTPServer((args.host, port), Handler)
        httpd.device = device
        servers.append(httpd)
    if args.udp_port:
        udp = socketserver.ThreadingUDPServer((args.host, args.udp_port), Discovery)
        udp.device = device
        servers.append(udp)
    for s in servers[1:]:
        threading.Thread(target=s.serve_forever, daemon=True).start()
    print("ready on port %d" % args.port, flush=True)
    servers[0].serve_forever()


if __name__ == "__main__":
    main()
