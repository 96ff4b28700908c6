#!/usr/bin/env python3
"""Stand-in for the app's two back-end services, which cannot be had here.

The main service (service_url, port 8765): token login and refresh, refresh-token delete, schools,
school groups, search, push messages, icon and image files, and the EULA and account pages. The node
service (node_service_url, port 8766): FCM token subscribe/unsubscribe and the notifications newer
than an id. Everything is answered from data.json and the files/ folder beside this file; tokens and
subscriptions are kept in memory. One line is printed per request: method, path and, for a POST,
the fields sent (passwords left out).

Run: python3 stubs/services.py   (prints "ready" once both ports listen; Ctrl-C stops it)
"""
import json
import os
import re
import secrets
import sys
import threading
from datetime import datetime, timedelta
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
with open(os.path.join(HERE, "data.json"), encoding="utf-8") as f:
    DATA = json.load(f)

MAIN_PORT, NODE_PORT = 8765, 8766
API = "/api"
refresh_tokens = {}      # refresh token -> user name
subscriptions = {}       # fcm token -> user id
lock = threading.Lock()


def user_named(name):
    return next((u for u in DATA["users"] if u["userName"] == name), None)


def token_answer(user):
    now = datetime.now()
    expires_in = DATA["client"]["expires_in"]
    refresh = secrets.token_hex(16)
    with lock:
        refresh_tokens[refresh] = user["userName"]
    return {
        "access_token": secrets.token_hex(24),
        "refresh_token": refresh,
        "token_issued": now.strftime("%Y-%m-%d %H:%M:%S"),
        "token_expires": (now + timedelta(seconds=expires_in)).strftime("%Y-%m-%d %H:%M:%S"),
        "expires_in": expires_in,
        "token_type": "bearer",
        "claims": {k: user[k] for k in ("userName", "role", "surname", "givenname")},
        "apps": user["apps"],
    }


def login(form):
    client = DATA["client"]
    if form.get("client_id") != client["id"] or form.get("client_secret") != client["secret"]:
        return 400, {"error": "invalid_client"}
    grant = form.get("grant_type")
    user = None
    if grant == "password":
        user = user_named(form.get("username", ""))
        if user and user["password"] != form.get("password"):
            user = None
    elif grant == "refresh_token":
        with lock:
            name = refresh_tokens.pop(form.get("refresh_token", ""), None)
        user = user_named(name) if name else None
    if user is None:
        return 400, {"error": "invalid_grant"}
    return 200, token_answer(user)


def summary(school):
    return {"number": school["number"], "name": school["name"]}


def main_get(path, query):
    if not path.startswith(API + "/"):
        return None
    route = path[len(API):].rstrip("/")
    schools = DATA["schools"]
    if route == "/schools":
        return 200, [summary(s) for s in schools]
    if route == "/schools/groups":
        return 200, DATA["groups"]
    m = re.fullmatch(r"/schools/groups/([^/]+)", route)
    if m:
        return 200, [summary(s) for s in schools if s["schoolGroupCode"] == m.group(1)]
    if route == "/schools/search":
        value = query.get("value", [""])[0].lower()
        return 200, [summary(s) for s in schools if value in s["name"].lower()]
    m = re.fullmatch(r"/schools/([^/]+)", route)
    if m:
        school = next((s for s in schools if s["number"] == m.group(1)), None)
        return (200, school) if school else (404, {"error": "no such school"})
    m = re.fullmatch(r"/users/([^/]+)/pushnotifications", route)
    if m:
        return 200, [{k: p[k] for k in ("notificationId", "title", "senderInstitution", "dateTimeToShow")}
                     for p in DATA["pushNotifications"] if p["userId"] == m.group(1)]
    m = re.fullmatch(r"/users/([^/]+)/pushnotificationbynid/([^/]+)", route)
    if m:
        push = next((p for p in DATA["pushNotifications"]
                     if p["userId"] == m.group(1) and p["notificationId"] == m.group(2)), None)
        return (200, push) if push else (404, {"error": "no such message"})
    return None


def node_get(path):
    m = re.fullmatch(API + r"/messages/receiver/([^/]+)/id/(-?\d+)", path.rstrip("/"))
    if not m:
        return None
    user, newest = m.group(1), int(m.group(2))
    return 200, [{k: n[k] for k in ("Id", "Title", "Message", "Date", "Priority")}
                 for n in DATA["notifications"] if n["receiver"] == user and n["Id"] > newest]


class Handler(BaseHTTPRequestHandler):
    node = False

    def log_message(self, *args):
        pass

    def answer(self, status, body, content_type="application/json"):
        if not isinstance(body, bytes):
            body = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def say(self, fields=None):
        service = "node" if self.node else "main"
        line = f"{service} {self.command} {self.path}"
        if fields is not None:
            line += " " + json.dumps({k: v for k, v in fields.items() if k != "password"}, sort_keys=True)
        print(line, flush=True)

    def do_GET(self):
        self.say()
        url = urlsplit(self.path)
        result = node_get(url.path) if self.node else main_get(url.path, parse_qs(url.query))
        if result:
            return self.answer(*result)
        if not self.node:
            if url.path in DATA["pages"]:
                return self.answer(200, DATA["pages"][url.path].encode(), "text/html")
            file = os.path.normpath(os.path.join(HERE, "files", url.path.lstrip("/")))
            if file.startswith(os.path.join(HERE, "files")) and os.path.isfile(file):
                with open(file, "rb") as f:
                    return self.answer(200, f.read(), "image/png")
        self.answer(404, {"error": "not found"})

    def do_POST(self):
        raw = self.rfile.read(int(self.headers.get("Content-Length", 0))).decode()
        # The body is read as its Content-Type says, as a real server does.
        if self.headers.get_content_type() == "application/x-www-form-urlencoded":
            fields = {k: v[0] for k, v in parse_qs(raw).items()}
        else:
            try:
                fields = json.loads(raw)
            except ValueError:
                fields = None
            if not isinstance(fields, dict):
                fields = {"body": raw}
        self.say(fields)
        path = urlsplit(self.path).path
        if self.node and path == API + "/users/subscribe":
            with lock:
                subscriptions[fields["fcmToken"]] = fields["userId"]
            return self.answer(200, {"subscribed": fields["fcmToken"]})
        if self.node and path == API + "/users/unsubscribe":
            with lock:
                gone = subscriptions.pop(fields["fcmToken"], None)
            return self.answer(200 if gone else 404, {"unsubscribed": fields["fcmToken"]})
        if not self.node and path == "/token":
            return self.answer(*login(fields))
        if not self.node and path == API + "/refreshtokens/delete":
            with lock:
                gone = refresh_tokens.pop(raw.strip(), None)
            return self.answer(200 if gone else 404, {"deleted": bool(gone)})
        self.answer(404, {"error": "not found"})


class NodeHandler(Handler):
    node = True


def main():
    ThreadingHTTPServer.allow_reuse_address = True
    servers = [ThreadingHTTPServer(("127.0.0.1", MAIN_PORT), Handler),
               ThreadingHTTPServer(("127.0.0.1", NODE_PORT), NodeHandler)]
    for server in servers:
        threading.Thread(target=server.serve_forever, daemon=True).start()
    print("ready", flush=True)
    try:
        threading.Event().wait()
    except KeyboardInterrupt:
        sys.exit(0)


if __name__ == "__main__":
    main()
