#!/usr/bin/env python3
"""Stand-in for a Miniflux server and a Fever-API server, for Feedstand's tests and local runs.

One small in-memory server that answers the calls net/MinifluxApi.kt and net/FeverApi.kt make:
  - Miniflux: /v1/me, /v1/categories, /v1/feeds[/{id}], /v1/entries[/{id}[/bookmark]],
    every call authorised by the header X-Auth-Token.
  - Fever: POST <any path>?api[&groups|&feeds|&items&since_id=N|&unread_item_ids|&saved_item_ids]
    with form field api_key = md5("user:password"); mark=item&as=read|unread|saved|unsaved&id=N.
Both views share one store of categories (= Fever groups), feeds and entries (= Fever items).
A feed is filled by fetching and parsing its URL (RSS 2.0, RSS 1.0/RDF, Atom, JSON Feed) when it is
added (POST /v1/feeds, or --feed URL at start). Read/starred state lives here and the app's pushes
change it. Nothing is stored on disk.

Start:  python3 stubs/sync_server.py --port 8089 --token TOKEN --user USER --password PASS [--feed URL ...]
(--port 0 picks a free port; the port is printed as the first line on stdout.)
In the app: Miniflux URL http://HOST:PORT with TOKEN; Fever endpoint http://HOST:PORT/fever with USER/PASS.
"""
import argparse
import email.utils
import hashlib
import json
import os
import sys
import threading
import time
import urllib.parse
import urllib.request
import xml.etree.ElementTree as ET
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

LOCK = threading.RLock()
CATEGORIES = {}  # id -> {"id", "title"}
FEEDS = {}  # id -> {"id", "feed_url", "site_url", "title", "category_id"}
ENTRIES = {}  # id -> {"id", "feed_id", "guid", "title", "url", "author", "content", "published", "changed", "read", "starred"}
NEXT_ID = {"category": 1, "feed": 1, "entry": 1}
CONFIG = {}


def next_id(kind):
    NEXT_ID[kind] += 1
    return NEXT_ID[kind] - 1


# ---- feed fetching and parsing ----------------------------------------------------------------

def local(tag):
    return tag.rsplit("}", 1)[-1] if isinstance(tag, str) else ""


def child(el, *names):
    for c in el:
        if local(c.tag) in names:
            return c
    return None


def text(el, *names):
    c = child(el, *names)
    return (c.text or "").strip() if c is not None else ""


def parse_date(raw):
    if not raw:
        return None
    try:
        return email.utils.parsedate_to_datetime(raw).timestamp()
    except (TypeError, ValueError):
        pass
    try:
        d = datetime.fromisoformat(raw.replace("Z", "+00:00"))
        return (d if d.tzinfo else d.replace(tzinfo=timezone.utc)).timestamp()
    except ValueError:
        return None


def parse_feed(body):
    """Returns (title, site_url, items); items are dicts with guid, title, url, author, content, published."""
    if body.lstrip("\ufeff \t\r\n").startswith("{"):
        doc = json.loads(body)
        items = [{
            "guid": str(i.get("id") or i.get("url") or ""), "title": i.get("title") or "", "url": i.get("url"),
            "author": ((i.get("authors") or [{}])[0] or {}).get("name") or (i.get("author") or {}).get("name"),
            "content": i.get("content_html") or i.get("content_text") or i.get("summary") or "",
            "published": parse_date(i.get("date_published")),
        } for i in doc.get("items", [])]
        return doc.get("title") or "", doc.get("home_page_url"), items
    root = ET.fromstring(body.lstrip("\ufeff \t\r\n").encode("utf-8"))
    kind = local(root.tag)
    items = []
    if kind == "feed":  # Atom
        def alternate(el):
            for l in el:
                if local(l.tag) == "link" and l.get("rel", "alternate") == "alternate":
                    return l.get("href")
            return None
        for e in root:
            if local(e.tag) != "entry":
                continue
            author = child(e, "author")
            items.append({
                "guid": text(e, "id") or alternate(e) or "", "title": text(e, "title"), "url": alternate(e),
                "author": text(author, "name") if author is not None else None,
                "content": text(e, "content") or text(e, "summary"),
                "published": parse_date(text(e, "published") or text(e, "updated")),
            })
        return text(root, "title"), alternate(root), items
    if kind not in ("rss", "RDF"):
        raise ValueError("not a feed")
    channel = child(root, "channel")
    # RSS 2.0 items sit in <channel>; RSS 1.0 items are siblings of it.
    for e in list(channel if kind == "rss" else root):
        if local(e.tag) != "item":
            continue
        items.append({
            "guid": text(e, "guid") or text(e, "link") or text(e, "title"), "title": text(e, "title"),
            "url": text(e, "link") or None, "author": text(e, "creator", "author") or None,
            "content": text(e, "encoded") or text(e, "description"),
            "published": parse_date(text(e, "pubDate") or text(e, "date")),
        })
    return text(channel, "title"), text(channel, "link") or None, items


def fetch_into(feed):
    """Fetches the feed URL and adds the entries not seen before."""
    req = urllib.request.Request(feed["feed_url"], headers={"User-Agent": "sync-stand-in"})
    with urllib.request.urlopen(req, timeout=20) as res:
        body = res.read().decode(res.headers.get_content_charset() or "utf-8", "replace")
    title, site_url, items = parse_feed(body)
    now = time.time()
    with LOCK:
        feed["title"] = feed["title"] or title or feed["feed_url"]
        feed["site_url"] = feed["site_url"] or site_url or ""
        known = {e["guid"] for e in ENTRIES.values() if e["feed_id"] == feed["id"]}
        for it in reversed(items):  # oldest first, so ids grow with age
            if it["guid"] in known:
                continue
            eid = next_id("entry")
            ENTRIES[eid] = dict(it, id=eid, feed_id=feed["id"], published=it["published"] or now,
                                changed=now, read=False, starred=False)


def add_feed(url, category_id=None):
    with LOCK:
        fid = next_id("feed")
        feed = {"id": fid, "feed_url": url, "site_url": "", "title": "", "category_id": category_id}
    fetch_into(feed)  # raises when the URL doesn't give a feed; the feed is then not kept
    with LOCK:
        FEEDS[fid] = feed
    return feed


# ---- Miniflux view ----------------------------------------------------------------------------

def iso(ts):
    return datetime.fromtimestamp(ts, timezone.utc).strftime("%Y-%m-%dT%H:%M:%SZ")


def mf_feed(f):
    cat = CATEGORIES.get(f["category_id"])
    return {"id": f["id"], "feed_url": f["feed_url"], "site_url": f["site_url"], "title": f["title"],
            "category": {"id": cat["id"], "title": cat["title"]} if cat else None}


def mf_entry(e):
    return {"id": e["id"], "feed_id": e["feed_id"], "title": e["title"], "url": e["url"] or "",
            "author": e["author"] or "", "content": e["content"], "published_at": iso(e["published"]),
            "changed_at": iso(e["changed"]), "status": "read" if e["read"] else "unread", "starred": e["starred"]}


def set_state(e, read=None, starred=None):
    if read is not None and e["read"] != read:
        e["read"], e["changed"] = read, time.time()
    if starred is not None and e["starred"] != starred:
        e["starred"], e["changed"] = starred, time.time()


def miniflux(method, parts, query, body):
    """Returns (status, json-able or None)."""
    data = json.loads(body) if body.strip() else {}
    with LOCK:
        if parts == ["me"] and method == "GET":
            return 200, {"id": 1, "username": CONFIG["user"]}
        if parts == ["categories"]:
            if method == "GET":
                return 200, list(CATEGORIES.values())
            if method == "POST":
                title = (data.get("title") or "").strip()
                if not title or any(c["title"] == title for c in CATEGORIES.values()):
                    return 400, {"error_message": "This category already exists or has no title"}
                cid = next_id("category")
                CATEGORIES[cid] = {"id": cid, "title": title}
                return 201, CATEGORIES[cid]
        if parts == ["feeds"]:
            if method == "GET":
                return 200, [mf_feed(f) for f in FEEDS.values()]
            if method == "POST":
                url = data.get("feed_url") or ""
                if any(f["feed_url"] == url for f in FEEDS.values()):
                    return 400, {"error_message": "This feed already exists"}
                if data.get("category_id") is not None and data["category_id"] not in CATEGORIES:
                    return 400, {"error_message": "This category does not exist"}
        if len(parts) == 2 and parts[0] == "feeds" and parts[1].isdigit():
            f = FEEDS.get(int(parts[1]))
            if f is None:
                return 404, {"error_message": "Feed not found"}
            if method == "GET":
                return 200, mf_feed(f)
            if method == "PUT":
                if data.get("category_id") is not None and data["category_id"] not in CATEGORIES:
                    return 400, {"error_message": "This category does not exist"}
                f["title"] = data.get("title") or f["title"]
                f["category_id"] = data.get("category_id", f["category_id"])
                return 201, mf_feed(f)
            if method == "DELETE":
                del FEEDS[f["id"]]
                for eid in [e["id"] for e in ENTRIES.values() if e["feed_id"] == f["id"]]:
                    del ENTRIES[eid]
                return 204, None
        if parts == ["entries"]:
            if method == "GET":
                order = {"published_at": "published", "changed_at": "changed"}.get(query.get("order", [""])[0], "id")
                rows = sorted(ENTRIES.values(), key=lambda e: e[order], reverse=query.get("direction", [""])[0] == "desc")
                if "status" in query:
                    rows = [e for e in rows if ("read" if e["read"] else "unread") in query["status"]]
                if query.get("starred", [""])[0] in ("true", "1"):
                    rows = [e for e in rows if e["starred"]]
                if "changed_after" in query:
                    rows = [e for e in rows if e["changed"] > float(query["changed_after"][0])]
                if "feed_id" in query:
                    rows = [e for e in rows if e["feed_id"] == int(query["feed_id"][0])]
                offset = int(query.get("offset", ["0"])[0])
                limit = int(query.get("limit", ["100"])[0])
                return 200, {"total": len(rows), "entries": [mf_entry(e) for e in rows[offset:offset + limit]]}
            if method == "PUT":
                status = data.get("status")
                if status not in ("read", "unread"):
                    return 400, {"error_message": "Invalid status"}
                for eid in data.get("entry_ids") or []:
                    if eid in ENTRIES:
                        set_state(ENTRIES[eid], read=status == "read")
                return 204, None
        if len(parts) >= 2 and parts[0] == "entries" and parts[1].isdigit():
            e = ENTRIES.get(int(parts[1]))
            if e is None:
                return 404, {"error_message": "Entry not found"}
            if len(parts) == 2 and method == "GET":
                return 200, mf_entry(e)
            if parts[2:] == ["bookmark"] and method == "PUT":
                set_state(e, starred=not e["starred"])
                return 204, None
    if parts == ["feeds"] and method == "POST":  # outside the lock: it fetches the feed
        try:
            feed = add_feed(data["feed_url"], data.get("category_id"))
        except Exception as ex:  # noqa: BLE001 - any fetch/parse failure is the client's 400
            return 400, {"error_message": "Unable to fetch this feed: %s" % ex}
        return 201, {"feed_id": feed["id"]}
    return 404, {"error_message": "Not found"}


# ---- Fever view -------------------------------------------------------------------------------

def fever(query, form):
    key = hashlib.md5(("%s:%s" % (CONFIG["user"], CONFIG["password"])).encode()).hexdigest()
    if form.get("api_key", [""])[0].lower() != key:
        return {"api_version": 3, "auth": 0}
    out = {"api_version": 3, "auth": 1, "last_refreshed_on_time": int(time.time())}
    with LOCK:
        if form.get("mark", [""])[0] == "item":
            e = ENTRIES.get(int(form.get("id", ["0"])[0]))
            action = form.get("as", [""])[0]
            if e is not None and action in ("read", "unread", "saved", "unsaved"):
                set_state(e, read={"read": True, "unread": False}.get(action),
                          starred={"saved": True, "unsaved": False}.get(action))
        if "groups" in query or "feeds" in query:
            groups = [{"group_id": c["id"], "feed_ids": ",".join(str(f["id"]) for f in FEEDS.values()
                                                                 if f["category_id"] == c["id"])}
                      for c in CATEGORIES.values()]
            out["feeds_groups"] = groups
        if "groups" in query:
            out["groups"] = [{"id": c["id"], "title": c["title"]} for c in CATEGORIES.values()]
        if "feeds" in query:
            out["feeds"] = [{"id": f["id"], "favicon_id": 0, "title": f["title"], "url": f["feed_url"],
                             "site_url": f["site_url"], "is_spark": 0, "last_updated_on_time": int(time.time())}
                            for f in FEEDS.values()]
        if "items" in query:
            since = int(query.get("since_id", ["0"])[0] or 0)
            rows = sorted((e for e in ENTRIES.values() if e["id"] > since), key=lambda e: e["id"])[:50]
            out["total_items"] = len(ENTRIES)
            out["items"] = [{"id": e["id"], "feed_id": e["feed_id"], "title": e["title"], "author": e["author"] or "",
                             "html": e["content"], "url": e["url"] or "", "is_saved": int(e["starred"]),
                             "is_read": int(e["read"]), "created_on_time": int(e["published"])} for e in rows]
        if "unread_item_ids" in query:
            out["unread_item_ids"] = ",".join(str(e["id"]) for e in ENTRIES.values() if not e["read"])
        if "saved_item_ids" in query:
            out["saved_item_ids"] = ",".join(str(e["id"]) for e in ENTRIES.values() if e["starred"])
    return out


# ---- HTTP -------------------------------------------------------------------------------------

class Handler(BaseHTTPRequestHandler):
    def handle_any(self):
        url = urllib.parse.urlsplit(self.path)
        query = urllib.parse.parse_qs(url.query, keep_blank_values=True)
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode("utf-8", "replace")
        if self.command == "POST" and url.query.startswith("api"):
            return self.reply(200, fever(query, urllib.parse.parse_qs(body, keep_blank_values=True)))
        parts = [p for p in url.path.split("/") if p]
        if parts[:1] != ["v1"]:
            return self.reply(404, {"error_message": "Not found"})
        if self.headers.get("X-Auth-Token") != CONFIG["token"]:
            return self.reply(401, {"error_message": "Access Unauthorized"})
        try:
            status, payload = miniflux(self.command, parts[1:], query, body)
        except (ValueError, KeyError, TypeError) as ex:
            status, payload = 400, {"error_message": "Bad request: %s" % ex}
        self.reply(status, payload)

    do_GET = do_POST = do_PUT = do_DELETE = handle_any

    def reply(self, status, payload):
        data = b"" if payload is None else json.dumps(payload).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, fmt, *args):
        if CONFIG.get("verbose"):
            sys.stderr.write("%s %s\n" % (self.address_string(), fmt % args))


def main():
    p = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    p.add_argument("--host", default="127.0.0.1")
    p.add_argument("--port", type=int, default=int(os.environ.get("SYNC_PORT", "0")))
    p.add_argument("--token", default=os.environ.get("SYNC_TOKEN", "test-token"), help="Miniflux X-Auth-Token")
    p.add_argument("--user", default=os.environ.get("SYNC_USER", "reader"), help="username (Fever key and /v1/me)")
    p.add_argument("--password", default=os.environ.get("SYNC_PASSWORD", "secret"), help="Fever password")
    p.add_argument("--feed", action="append", default=[], help="feed URL to subscribe at start (repeatable)")
    p.add_argument("--verbose", action="store_true", help="log each request to stderr")
    a = p.parse_args()
    CONFIG.update(token=a.token, user=a.user, password=a.password, verbose=a.verbose)
    for url in a.feed:
        try:
            add_feed(url)
        except Exception as ex:  # noqa: BLE001 - report and go on with the other feeds
            sys.stderr.write("could not load %s: %s\n" % (url, ex))
    server = ThreadingHTTPServer((a.host, a.port), Handler)
    print(server.server_address[1], flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
