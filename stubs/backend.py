#!/usr/bin/env python3
# Stand-in for the app's backend and its update site, for tests and local runs.
# Everything is kept in memory and computed from the requests; nothing is canned.
# Python 3.11 standard library only.
#
#   python3 stubs/backend.py [--host 127.0.0.1] [--port 8765] [--access-ttl 1800]
#                            [--refresh-ttl 2592000] [--quota 2] [--unlock-cost 1]
#
# API under /app-api/app, update site at /android/versions.json, /download/versions.json and
# /download/<name>.apk, uploaded images at /uploads/<name>, test controls under /__stub/.
# Prints "LISTENING <port>" once on stdout when ready.
import argparse
import base64
import hashlib
import hmac
import io
import json
import math
import re
import secrets
import sys
import threading
import time
import traceback
import zipfile
from datetime import datetime, timedelta, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

sys.dont_write_bytecode = True  # keep the checkout free of __pycache__
import intake  # noqa: E402

API = "/app-api/app"
TZ = timezone(timedelta(hours=8))  # ui/TimeText.kt reads naive times as Asia/Shanghai
TIME_FMT = "%Y-%m-%d %H:%M:%S"
INSTALLED_CODE, INSTALLED_NAME = 29, "1.16.1"
CFG = argparse.Namespace(access_ttl=1800, refresh_ttl=30 * 86400, quota=2, unlock_cost=1)


class ApiError(Exception):
    """A refused request: HTTP status plus the envelope's code and Chinese msg."""

    def __init__(self, http, msg, code=None):
        super().__init__(msg)
        self.http, self.msg, self.code = http, msg, http if code is None else code


# ---------------------------------------------------------------------------------------------
# State and clock
# ---------------------------------------------------------------------------------------------
class State:
    def __init__(self):
        self.lock = threading.RLock()
        self.reset()

    def reset(self):
        self.secret = secrets.token_bytes(32)  # new secret: tokens issued before a reset die
        self.offset = 0.0
        self.seq = {}
        self.users, self.by_mobile, self.refresh = {}, {}, {}
        self.gatherings, self.groups, self.group_msgs, self.group_read = {}, {}, {}, {}
        self.peer_msgs, self.unlocks = [], set()
        self.posts, self.comments = {}, {}
        self.uploads, self.notes, self.reports = {}, [], []
        self.release = build_release(30, "1.17.0", "新增一句话发局。优化聊天体验；修复若干已知问题", False, 1)

    def next_id(self, kind, start=1):
        self.seq[kind] = self.seq.get(kind, start - 1) + 1
        return self.seq[kind]


def now():
    return time.time() + S.offset


def fmt(ts):
    return datetime.fromtimestamp(ts, TZ).strftime(TIME_FMT) if ts else ""


def local_now():
    return datetime.fromtimestamp(now(), TZ).replace(tzinfo=None)


def parse_time(raw):
    """'yyyy-MM-dd HH:mm:ss' (or with 'T') in Shanghai time -> epoch seconds, else None."""
    try:
        dt = datetime.strptime(str(raw).strip().replace("T", " "), TIME_FMT)
        return dt.replace(tzinfo=TZ).timestamp()
    except ValueError:
        return None


# ---------------------------------------------------------------------------------------------
# Update site
# ---------------------------------------------------------------------------------------------
def build_release(code, name, notes, force, min_supported):
    """A tiny zip standing in for an APK; rebuilt whenever the offered release changes."""
    buf = io.BytesIO()
    with zipfile.ZipFile(buf, "w", zipfile.ZIP_DEFLATED) as z:
        entries = [
            ("AndroidManifest.xml",
             f"placeholder, not a compiled manifest\npackage=com.telravel.app\n"
             f"versionCode={code}\nversionName={name}\n"),
            ("assets/VERSION.txt", f"{name} ({code})\n{notes}\n"),
        ]
        for entry, text in entries:
            info = zipfile.ZipInfo(entry, date_time=(2024, 1, 1, 0, 0, 0))
            info.compress_type = zipfile.ZIP_DEFLATED
            z.writestr(info, text.encode("utf-8"))
    data = buf.getvalue()
    file = "telravel-" + re.sub(r"[^0-9A-Za-z.]+", "_", name) + f"-{code}.apk"
    return {"versionCode": code, "versionName": name, "notes": notes, "force": force,
            "minSupportedCode": min_supported, "file": file, "bytes": data,
            "sha256": hashlib.sha256(data).hexdigest()}


def manifest():
    r = S.release
    return {"app": {
        "versionName": r["versionName"], "versionCode": r["versionCode"],
        "url": "/download/" + r["file"], "notes": r["notes"], "force": r["force"],
        "minSupportedCode": r["minSupportedCode"], "sha256": r["sha256"],
        "sizeMB": max(1, math.ceil(len(r["bytes"]) / 1048576)), "sizeBytes": len(r["bytes"]),
    }}


# ---------------------------------------------------------------------------------------------
# Tokens
# ---------------------------------------------------------------------------------------------
def b64u(raw):
    return base64.urlsafe_b64encode(raw).rstrip(b"=").decode()


def b64u_decode(text):
    return base64.urlsafe_b64decode(text + "=" * (-len(text) % 4))


def sign(data):
    return b64u(hmac.new(S.secret, data.encode(), hashlib.sha256).digest())


def issue_tokens(uid):
    iat = int(now())
    header = b64u(json.dumps({"alg": "HS256", "typ": "JWT"}, separators=(",", ":")).encode())
    payload = b64u(json.dumps({"userId": uid, "iat": iat, "exp": iat + CFG.access_ttl,
                               "jti": secrets.token_hex(6)}, separators=(",", ":")).encode())
    token = f"{header}.{payload}.{sign(header + '.' + payload)}"
    refresh = secrets.token_urlsafe(32)
    S.refresh[refresh] = (uid, now() + CFG.refresh_ttl)
    return {"token": token, "refreshToken": refresh, "expiresIn": CFG.access_ttl}


def verify_token(token):
    """userId of a valid, unexpired access token for an existing user, else None."""
    parts = token.split(".")
    if len(parts) != 3 or not hmac.compare_digest(sign(parts[0] + "." + parts[1]), parts[2]):
        return None
    try:
        payload = json.loads(b64u_decode(parts[1]))
        uid, exp = int(payload["userId"]), float(payload["exp"])
    except (ValueError, KeyError, TypeError):
        return None
    return uid if exp > now() and uid in S.users else None


# ---------------------------------------------------------------------------------------------
# Request helpers
# ---------------------------------------------------------------------------------------------
ROUTES = []


def route(method, pattern, auth="required"):
    """auth: 'required' (401 without a valid token), 'optional' (anonymous allowed, but a
    presented token must be valid) or 'none'."""
    def deco(fn):
        ROUTES.append((method, re.compile("^" + pattern + "$"), fn, auth))
        return fn
    return deco


class Ctx:
    def __init__(self, handler, query, raw, args):
        self.handler, self.query, self.raw, self.args = handler, query, raw, args
        self.uid = None
        self._json = None

    @property
    def body(self):
        if self._json is None:
            if not self.raw.strip():
                self._json = {}
            else:
                try:
                    self._json = json.loads(self.raw.decode("utf-8"))
                except (ValueError, UnicodeDecodeError):
                    raise ApiError(400, "请求体不是合法的 JSON")
                if not isinstance(self._json, dict):
                    raise ApiError(400, "请求体应是 JSON 对象")
        return self._json

    @property
    def me(self):
        return S.users[self.uid]

    def host(self):
        return self.handler.headers.get("Host") or "127.0.0.1:%d" % self.handler.server.server_port


def text(d, key, limit, label, required=False):
    v = d.get(key)
    v = "" if v is None else str(v).strip()
    if required and not v:
        raise ApiError(400, f"{label}不能为空")
    if len(v) > limit:
        raise ApiError(400, f"{label}最多 {limit} 个字")
    return v


def to_int(v, default=None):
    try:
        if isinstance(v, bool):
            raise ValueError
        return int(str(v).strip())
    except (TypeError, ValueError):
        return default


def to_float(v):
    try:
        if isinstance(v, bool):
            raise ValueError
        f = float(str(v).strip())
        return f if math.isfinite(f) else None
    except (TypeError, ValueError):
        return None


def paged(items, q, default_size=20):
    page = max(1, to_int(q.get("page"), 1))
    size = min(100, max(1, to_int(q.get("size"), default_size)))
    return {"list": items[(page - 1) * size: page * size], "total": len(items), "page": page, "size": size}


def user_or_400(uid, what="用户"):
    if uid is None or uid not in S.users:
        raise ApiError(400, f"{what}不存在")
    return S.users[uid]


def profile(u):
    return {"id": u["id"], "mobile": u["mobile"], "nickname": u["nickname"], "avatar": u["avatar"],
            "gender": u["gender"], "bio": u["bio"]}


def brief(uid):
    u = S.users.get(uid, {})
    return {"id": uid, "nickname": u.get("nickname", ""), "avatar": u.get("avatar", "")}


def notify(to, kind, title, content, related_type, related_id, from_uid):
    if to == from_uid or to not in S.users:
        return
    S.notes.append({"id": S.next_id("note"), "userId": to, "type": kind, "title": title,
                    "content": content, "status": "unread", "relatedType": related_type,
                    "relatedId": related_id, "fromUserId": from_uid or 0, "createTime": now()})


def snippet(s, n=20):
    return s if len(s) <= n else s[:n] + "…"


# ---------------------------------------------------------------------------------------------
# Accounts
# ---------------------------------------------------------------------------------------------
def hash_password(password, salt):
    return hashlib.pbkdf2_hmac("sha256", password.encode("utf-8"), salt, 20000)


@route("POST", "/auth/register", auth="none")
def register(c):
    mobile, password = str(c.body.get("mobile") or "").strip(), str(c.body.get("password") or "")
    if not re.fullmatch(r"1\d{10}", mobile):
        raise ApiError(400, "手机号格式不对（11 位数字，以 1 开头）")
    if not 6 <= len(password) <= 64:
        raise ApiError(400, "密码要 6 到 64 位")
    if mobile in S.by_mobile:
        raise ApiError(409, "这个手机号已经注册过了，请直接登录")
    uid = S.next_id("user", 10001)
    salt = secrets.token_bytes(16)
    S.users[uid] = {"id": uid, "mobile": mobile, "nickname": "旅人" + mobile[-4:], "avatar": "",
                    "gender": 0, "bio": "", "salt": salt, "pw": hash_password(password, salt),
                    "quota": CFG.quota, "lat": None, "lng": None, "city": "", "locAt": 0,
                    "createdAt": now()}
    S.by_mobile[mobile] = uid
    u = profile(S.users[uid])
    return {**issue_tokens(uid), "user": u}


@route("POST", "/auth/login", auth="none")
def login(c):
    mobile, password = str(c.body.get("mobile") or "").strip(), str(c.body.get("password") or "")
    if not mobile or not password:
        raise ApiError(400, "请输入手机号和密码")
    u = S.users.get(S.by_mobile.get(mobile))
    if u is None or not hmac.compare_digest(u["pw"], hash_password(password, u["salt"])):
        raise ApiError(401, "手机号或密码不正确")
    return {**issue_tokens(u["id"]), "user": profile(u)}


@route("POST", "/auth/refresh", auth="none")
def refresh(c):
    entry = S.refresh.pop(str(c.body.get("refreshToken") or ""), None)  # rotated on every use
    if entry is None or entry[1] <= now() or entry[0] not in S.users:
        raise ApiError(401, "登录已过期，请重新登录")
    return issue_tokens(entry[0])


@route("GET", "/auth/me")
def me(c):
    return profile(c.me)


@route("PUT", "/auth/me")
def update_me(c):
    u, b = c.me, c.body
    if "avatar" in b:
        avatar = text(b, "avatar", 512, "头像地址")
        if avatar and not re.match(r"https?://", avatar):
            raise ApiError(400, "头像地址不对")
        u["avatar"] = avatar
    if "nickname" in b:
        u["nickname"] = text(b, "nickname", 20, "昵称", required=True)
    if "bio" in b:
        u["bio"] = text(b, "bio", 200, "简介")
    if "gender" in b:
        g = to_int(b.get("gender"))
        if g not in (0, 1, 2):
            raise ApiError(400, "性别取值不对")
        u["gender"] = g
    return profile(u)


# ---------------------------------------------------------------------------------------------
# Gatherings and their group chats
# ---------------------------------------------------------------------------------------------
def gathering_json(g):
    return {"id": g["id"], "title": g["title"], "city": g["city"], "category": g["category"],
            "location": g["location"], "startTime": g["startTime"],
            "joinedCount": len(g["members"]), "maxParticipants": g["maxParticipants"],
            "status": g["status"], "description": g["description"],
            "organizerNickname": S.users[g["hostUserId"]]["nickname"], "hostUserId": g["hostUserId"],
            "groupId": g["id"] if g["id"] in S.groups else 0, "createTime": fmt(g["createdAt"])}


def draft_fields(b):
    people = to_int(b.get("maxParticipants"), 4)
    if not 1 <= people <= 200:
        raise ApiError(400, "人数要在 1 到 200 之间")
    start = str(b.get("startTime") or "").strip().replace("T", " ")
    return {"title": text(b, "title", 40, "标题"), "city": text(b, "city", 20, "城市"),
            "category": (text(b, "category", 20, "类型") or "MEAL").upper(),
            "location": text(b, "location", 80, "地点"),
            "description": text(b, "description", 1000, "介绍"),
            "startTime": start if parse_time(start) else "",  # drafts may lack a valid time
            "maxParticipants": people}


def check_publishable(g):
    if not g["title"]:
        raise ApiError(400, "标题不能为空")
    if not g["city"]:
        raise ApiError(400, "城市不能为空")
    ts = parse_time(g["startTime"])
    if ts is None:
        raise ApiError(400, "开始时间没填或格式不对（yyyy-MM-dd HH:mm:ss）")
    if ts <= now():
        raise ApiError(400, "开始时间已经过了，请改一个将来的时间")


def find_gathering(gid, uid):
    g = S.gatherings.get(to_int(gid))
    if g is None or (g["status"] == "draft" and g["hostUserId"] != uid):
        raise ApiError(404, "这场局不存在")
    return g


def hosted_gathering(gid, uid):
    g = find_gathering(gid, uid)
    if g["hostUserId"] != uid:
        raise ApiError(403, "只有发起人可以这样操作")
    return g


def move(g, allowed, to, refusal):
    if g["status"] not in allowed:
        raise ApiError(409, refusal)
    g["status"] = to
    g["updatedAt"] = now()


@route("POST", "/gathering/draft")
def create_draft(c):
    gid = S.next_id("gathering")
    S.gatherings[gid] = {"id": gid, "hostUserId": c.uid, "status": "draft", "members": {},
                         "createdAt": now(), "publishedAt": 0, "updatedAt": now(), **draft_fields(c.body)}
    return {"id": gid}


@route("PUT", r"/gathering/draft/(\d+)")
def update_draft(c):
    g = hosted_gathering(c.args[0], c.uid)
    if g["status"] not in ("draft", "published"):
        raise ApiError(409, "开始后的局不能再改")
    fields = draft_fields(c.body)
    if fields["maxParticipants"] < len(g["members"]):
        raise ApiError(409, f"已有 {len(g['members'])} 人报名，人数上限不能比这更少")
    if g["status"] == "published":
        check_publishable(fields)
    g.update(fields, updatedAt=now())
    return gathering_json(g)


@route("POST", r"/gathering/publish/(\d+)")
def publish_gathering(c):
    g = hosted_gathering(c.args[0], c.uid)
    if g["status"] != "draft":
        raise ApiError(409, "只有草稿可以发布")
    check_publishable(g)
    g.update(status="published", publishedAt=now(), updatedAt=now())
    S.groups[g["id"]] = {"id": g["id"], "members": {c.uid: now()}}  # group id == gathering id
    S.group_msgs[g["id"]] = []
    S.group_read[(g["id"], c.uid)] = 0
    return gathering_json(g)


@route("POST", r"/gathering/start/(\d+)")
def start_gathering(c):
    g = hosted_gathering(c.args[0], c.uid)
    move(g, ("published",), "in_progress", "只有已发布的局可以开始")
    for uid in g["members"]:
        notify(uid, "gathering_started", "你报名的局开始了", f"「{g['title']}」已经开始",
               "gathering", g["id"], c.uid)
    return gathering_json(g)


@route("POST", r"/gathering/complete/(\d+)")
def complete_gathering(c):
    g = hosted_gathering(c.args[0], c.uid)
    move(g, ("in_progress",), "completed", "只有进行中的局可以完结")
    return gathering_json(g)


@route("POST", r"/gathering/cancel/(\d+)")
def cancel_gathering(c):
    g = hosted_gathering(c.args[0], c.uid)
    move(g, ("draft", "published", "in_progress"), "cancelled", "这场局已经结束或取消了")
    for uid in g["members"]:
        notify(uid, "gathering_cancelled", "你报名的局取消了", f"「{g['title']}」已被发起人取消",
               "gathering", g["id"], c.uid)
    return gathering_json(g)


@route("GET", "/gathering/list", auth="optional")
def list_gatherings(c):
    open_ = [g for g in S.gatherings.values() if g["status"] in ("published", "in_progress")]
    open_.sort(key=lambda g: (-g["publishedAt"], -g["id"]))
    out = paged(open_, c.query)
    out["list"] = [gathering_json(g) for g in out["list"]]
    return out


@route("GET", r"/gathering/(\d+)", auth="optional")
def gathering_detail(c):
    return gathering_json(find_gathering(c.args[0], c.uid))


@route("POST", r"/gathering/(\d+)/register")
def register_gathering(c):
    g = find_gathering(c.args[0], c.uid)
    if g["hostUserId"] == c.uid:
        raise ApiError(403, "不能报名自己发起的局")
    if c.uid in g["members"]:
        raise ApiError(409, "你已经报名过了")
    if g["status"] not in ("published", "in_progress"):
        raise ApiError(409, "这场局现在不能报名")
    if len(g["members"]) >= g["maxParticipants"]:
        raise ApiError(409, "名额已满")
    g["members"][c.uid] = now()
    grp = S.groups[g["id"]]
    grp["members"][c.uid] = now()
    msgs = S.group_msgs[g["id"]]
    S.group_read[(g["id"], c.uid)] = msgs[-1]["id"] if msgs else 0
    notify(g["hostUserId"], "gathering_registration", "有人报名了你的局",
           f"{c.me['nickname']} 报名了「{g['title']}」（{len(g['members'])}/{g['maxParticipants']}）",
           "gathering", g["id"], c.uid)
    return gathering_json(g)


@route("POST", r"/gathering/(\d+)/cancel-registration")
def cancel_registration(c):
    g = find_gathering(c.args[0], c.uid)
    if c.uid not in g["members"]:
        raise ApiError(409, "你还没有报名这场局")
    if g["status"] not in ("published", "in_progress"):
        raise ApiError(409, "这场局已经结束或取消，不用再取消报名")
    del g["members"][c.uid]
    S.groups[g["id"]]["members"].pop(c.uid, None)
    notify(g["hostUserId"], "gathering_registration_cancelled", "有人取消了报名",
           f"{c.me['nickname']} 取消了「{g['title']}」的报名", "gathering", g["id"], c.uid)
    return gathering_json(g)


@route("GET", "/gathering/my")
def my_gatherings(c):
    mine = sorted((g for g in S.gatherings.values() if g["hostUserId"] == c.uid), key=lambda g: -g["id"])
    out = paged(mine, c.query)
    out["list"] = [gathering_json(g) for g in out["list"]]
    return out


@route("GET", "/gathering/my-registrations")
def my_registrations(c):
    joined = [g for g in S.gatherings.values() if c.uid in g["members"]]
    joined.sort(key=lambda g: -g["members"][c.uid])
    out = paged(joined, c.query)
    out["list"] = [gathering_json(g) for g in out["list"]]
    return out


def member_group(gid, uid):
    grp = S.groups.get(to_int(gid))
    if grp is None:
        raise ApiError(404, "这个群不存在")
    if uid not in grp["members"]:
        raise ApiError(403, "你不在这个群里")
    return grp


def group_unread(gid, uid):
    last = S.group_read.get((gid, uid), 0)
    return sum(1 for m in S.group_msgs[gid] if m["id"] > last and m["fromUserId"] != uid)


def group_json(grp, uid):
    g, msgs = S.gatherings[grp["id"]], S.group_msgs[grp["id"]]
    last = msgs[-1] if msgs else None
    return {"id": grp["id"], "title": g["title"], "subjectType": "gathering", "subjectId": g["id"],
            "memberCount": len(grp["members"]), "lastMessage": last["content"] if last else "",
            "lastSendTime": fmt(last["sendTime"]) if last else "", "unreadCount": group_unread(grp["id"], uid),
            "status": g["status"]}


def message_json(m):
    return {"id": m["id"], "fromUserId": m["fromUserId"], "content": m["content"],
            "sendTime": fmt(m["sendTime"]), "type": "text"}


def message_text(b):
    content = text(b, "content", 1000, "消息")
    if not content:
        raise ApiError(400, "消息不能为空")
    return content


@route("GET", "/chat/groups")
def my_groups(c):
    mine = [grp for grp in S.groups.values() if c.uid in grp["members"]]

    def activity(grp):
        msgs = S.group_msgs[grp["id"]]
        return msgs[-1]["sendTime"] if msgs else grp["members"][c.uid]
    return [group_json(grp, c.uid) for grp in sorted(mine, key=activity, reverse=True)]


@route("GET", "/chat/groups/unread-count")
def groups_unread(c):
    return {"unreadCount": sum(group_unread(gid, c.uid) for gid, grp in S.groups.items() if c.uid in grp["members"])}


@route("GET", r"/chat/group/(\d+)")
def group_detail(c):
    grp = member_group(c.args[0], c.uid)
    host = S.gatherings[grp["id"]]["hostUserId"]
    out = group_json(grp, c.uid)
    out["members"] = [{"userId": uid, "nickname": S.users[uid]["nickname"], "avatar": S.users[uid]["avatar"],
                       "role": "host" if uid == host else "member"} for uid in grp["members"]]
    return out


@route("GET", r"/chat/group/(\d+)/messages")
def group_messages(c):
    grp = member_group(c.args[0], c.uid)
    before = to_int(c.query.get("beforeId"), 0)
    size = min(100, max(1, to_int(c.query.get("size"), 30)))
    msgs = [m for m in S.group_msgs[grp["id"]] if before <= 0 or m["id"] < before]
    return {"list": [message_json(m) for m in msgs[-size:]], "hasMore": len(msgs) > size}


@route("POST", r"/chat/group/(\d+)/send")
def group_send(c):
    grp = member_group(c.args[0], c.uid)
    m = {"id": S.next_id("gmsg"), "fromUserId": c.uid, "content": message_text(c.body), "sendTime": now()}
    S.group_msgs[grp["id"]].append(m)
    S.group_read[(grp["id"], c.uid)] = m["id"]
    return message_json(m)


@route("POST", r"/chat/group/(\d+)/read")
def group_read(c):
    grp = member_group(c.args[0], c.uid)
    msgs = S.group_msgs[grp["id"]]
    S.group_read[(grp["id"], c.uid)] = msgs[-1]["id"] if msgs else 0
    return {"unreadCount": 0}


# ---------------------------------------------------------------------------------------------
# Contact gate and peer chat
# ---------------------------------------------------------------------------------------------
def gate_target(c, raw):
    target = to_int(raw)
    if target is None:
        raise ApiError(400, "缺少 targetUserId")
    if target == c.uid:
        raise ApiError(400, "不能对自己发起沟通")
    user_or_400(target)
    return target


def gate_status(uid, target):
    unlocked = (uid, target) in S.unlocks
    peer_first = any(m["fromUserId"] == target and m["toUserId"] == uid for m in S.peer_msgs)
    return {"targetUserId": target, "isVip": False, "vipExpireAt": "",
            "canInitiateChat": unlocked or peer_first,
            "initiationReason": "unlocked" if unlocked else "peer_initiated" if peer_first else "need_unlock",
            "contactUnlocked": unlocked, "canViewContact": unlocked,
            "quotaBalance": S.users[uid]["quota"], "unlockCost": CFG.unlock_cost,
            "shareRewardQuota": 0, "shareDailyCap": 0}


@route("GET", "/contact-gate/status")
def contact_status(c):
    return gate_status(c.uid, gate_target(c, c.query.get("targetUserId")))


@route("POST", "/contact-gate/unlock")
def contact_unlock(c):
    target = gate_target(c, c.body.get("targetUserId"))
    if (c.uid, target) not in S.unlocks:
        if c.me["quota"] < CFG.unlock_cost:
            raise ApiError(403, f"沟通额度不足（余额 {c.me['quota']}，解锁需要 {CFG.unlock_cost}）")
        c.me["quota"] -= CFG.unlock_cost
        S.unlocks.add((c.uid, target))
    return gate_status(c.uid, target)


def conv_id(a, b):
    return f"{min(a, b)}_{max(a, b)}"


@route("POST", "/chat/send")
def peer_send(c):
    target = to_int(c.body.get("toUserId"))
    if target == c.uid:
        raise ApiError(400, "不能给自己发消息")
    user_or_400(target)
    content = message_text(c.body)
    if not gate_status(c.uid, target)["canInitiateChat"]:
        raise ApiError(403, "暂无沟通权限：解锁后可查看联系方式并发起聊天")
    m = {"id": S.next_id("pmsg"), "fromUserId": c.uid, "toUserId": target, "content": content,
         "sendTime": now(), "read": False}
    S.peer_msgs.append(m)
    return message_json(m)


def between(a, b):
    return [m for m in S.peer_msgs if {m["fromUserId"], m["toUserId"]} == {a, b}]


@route("GET", "/chat/history")
def peer_history(c):
    peer = to_int(c.query.get("peerId"))
    user_or_400(peer)
    out = paged(list(reversed(between(c.uid, peer))), c.query, 30)  # newest first
    out["list"] = [message_json(m) for m in out["list"]]
    return out


@route("GET", "/chat/conversations")
def conversations(c):
    last = {}
    for m in S.peer_msgs:
        if c.uid in (m["fromUserId"], m["toUserId"]):
            last[m["toUserId"] if m["fromUserId"] == c.uid else m["fromUserId"]] = m
    out = []
    for peer, m in sorted(last.items(), key=lambda kv: -kv[1]["id"]):
        unread = sum(1 for x in S.peer_msgs if x["fromUserId"] == peer and x["toUserId"] == c.uid and not x["read"])
        out.append({"id": conv_id(c.uid, peer), "userId": peer, "nickname": S.users[peer]["nickname"],
                    "avatar": S.users[peer]["avatar"], "lastMessage": m["content"],
                    "sendTime": fmt(m["sendTime"]), "unreadCount": unread})
    return out


@route("POST", "/chat/read")
def peer_read(c):
    peer = to_int(c.body.get("peerId"))
    user_or_400(peer)
    n = 0
    for m in S.peer_msgs:
        if m["fromUserId"] == peer and m["toUserId"] == c.uid and not m["read"]:
            m["read"], n = True, n + 1
    return {"affected": n}


@route("GET", "/chat/unread-count")
def peer_unread(c):
    return {"unreadCount": sum(1 for m in S.peer_msgs if m["toUserId"] == c.uid and not m["read"])}


# ---------------------------------------------------------------------------------------------
# Posts, likes, comments, uploads
# ---------------------------------------------------------------------------------------------
def post_json(p, uid):
    author = S.users[p["userId"]]
    return {"id": p["id"], "content": p["content"], "userId": p["userId"],
            "authorNickname": author["nickname"], "authorAvatar": author["avatar"],
            "images": p["images"], "likes": len(p["likes"]),
            "comments": sum(1 for x in S.comments.values() if x["postId"] == p["id"]),
            "isLiked": uid in p["likes"], "createTime": fmt(p["createdAt"]), "location": p["location"]}


def find_post(pid):
    p = S.posts.get(to_int(pid))
    if p is None:
        raise ApiError(404, "这条动态不存在")
    return p


@route("POST", "/post/create")
def create_post(c):
    content = text(c.body, "content", 2000, "内容")
    raw = c.body.get("images")
    if raw is None or raw == "":
        images = []
    else:
        try:
            images = json.loads(raw) if isinstance(raw, str) else raw
        except ValueError:
            raise ApiError(400, "图片列表格式不对")
        if not isinstance(images, list) or not all(isinstance(x, str) for x in images):
            raise ApiError(400, "图片列表格式不对")
        images = [x.strip() for x in images if x.strip()]
    if len(images) > 9:
        raise ApiError(400, "最多 9 张图")
    if not content and not images:
        raise ApiError(400, "写点什么或者配张图吧")
    u = c.me
    pid = S.next_id("post")
    S.posts[pid] = {"id": pid, "userId": c.uid, "content": content,
                    "images": json.dumps(images, ensure_ascii=False), "likes": set(),
                    "createdAt": now(), "lat": u["lat"], "lng": u["lng"], "location": u["city"]}
    return {"id": pid}


@route("GET", "/post/list", auth="optional")
def list_posts(c):
    out = paged(sorted(S.posts.values(), key=lambda p: -p["id"]), c.query)
    out["list"] = [post_json(p, c.uid) for p in out["list"]]
    return out


@route("GET", r"/post/(\d+)", auth="optional")
def post_detail(c):
    return post_json(find_post(c.args[0]), c.uid)


@route("POST", r"/post/(\d+)/like")
def like_post(c):
    p = find_post(c.args[0])
    if c.uid not in p["likes"]:
        p["likes"].add(c.uid)
        notify(p["userId"], "like", "有人赞了你的动态",
               f"{c.me['nickname']} 赞了你的动态：{snippet(p['content'])}", "post", p["id"], c.uid)
    return {"likes": len(p["likes"]), "isLiked": True}


@route("DELETE", r"/post/(\d+)/like")
def unlike_post(c):
    p = find_post(c.args[0])
    p["likes"].discard(c.uid)
    return {"likes": len(p["likes"]), "isLiked": False}


def comment_json(x):
    return {"id": x["id"], "postId": x["postId"], "userId": x["userId"], "parentId": x["parentId"],
            "content": x["content"], "createTime": fmt(x["createdAt"]), "user": brief(x["userId"])}


@route("GET", r"/post/(\d+)/comments", auth="optional")
def post_comments(c):
    p = find_post(c.args[0])
    out = paged(sorted((x for x in S.comments.values() if x["postId"] == p["id"]), key=lambda x: x["id"]), c.query)
    out["list"] = [comment_json(x) for x in out["list"]]
    return out


@route("POST", "/comment/add")
def add_comment(c):
    p = find_post(c.body.get("postId"))
    content = text(c.body, "content", 500, "评论", required=True)
    parent_id = to_int(c.body.get("parentId"), 0) or None
    parent = S.comments.get(parent_id) if parent_id else None
    if parent_id and (parent is None or parent["postId"] != p["id"]):
        raise ApiError(400, "要回复的评论不存在")
    cid = S.next_id("comment")
    S.comments[cid] = {"id": cid, "postId": p["id"], "userId": c.uid, "parentId": parent_id,
                       "content": content, "createdAt": now()}
    who = c.me["nickname"]
    if parent:
        notify(parent["userId"], "reply", "有人回复了你", f"{who}：{snippet(content)}", "post_comment", p["id"], c.uid)
    if not parent or parent["userId"] != p["userId"]:
        notify(p["userId"], "comment", "你的动态有新评论", f"{who}：{snippet(content)}", "post_comment", p["id"], c.uid)
    return comment_json(S.comments[cid])


@route("DELETE", r"/comment/(\d+)")
def delete_comment(c):
    x = S.comments.get(to_int(c.args[0]))
    if x is None:
        raise ApiError(404, "这条评论不存在")
    if x["userId"] != c.uid:
        raise ApiError(403, "只能删除自己的评论")
    doomed, grew = {x["id"]}, True
    while grew:  # replies to replies go too
        more = {y["id"] for y in S.comments.values() if y["parentId"] in doomed}
        grew = not more <= doomed
        doomed |= more
    for cid in doomed:
        del S.comments[cid]
    return {"affected": len(doomed)}


IMAGE_EXT = {"image/jpeg": ".jpg", "image/jpg": ".jpg", "image/png": ".png", "image/webp": ".webp",
             "image/gif": ".gif", "image/heic": ".heic", "image/heif": ".heif"}


def multipart_file(content_type, raw):
    """(filename, mime, bytes) of the part named "file" in a multipart/form-data body."""
    m = re.search(r'boundary="?([^";]+)"?', content_type or "")
    if not (content_type or "").lower().startswith("multipart/form-data") or not m:
        raise ApiError(400, "请用 multipart/form-data 上传")
    for part in raw.split(b"--" + m.group(1).encode())[1:]:
        if part.startswith(b"--"):
            break
        head, sep, data = part.removeprefix(b"\r\n").partition(b"\r\n\r\n")
        if not sep:
            continue
        headers = head.decode("utf-8", "replace")
        if not re.search(r'name="file"', headers):
            continue
        fname = re.search(r'filename="([^"]*)"', headers)
        mime = re.search(r"(?im)^content-type:\s*([^\s;]+)", headers)
        return (fname.group(1) if fname else "", mime.group(1).lower() if mime else "",
                data.removesuffix(b"\r\n"))
    raise ApiError(400, "没有找到名为 file 的文件")


@route("POST", "/upload/image")
def upload_image(c):
    fname, mime, data = multipart_file(c.handler.headers.get("Content-Type"), c.raw)
    if not mime.startswith("image/"):
        raise ApiError(400, "只能上传图片")
    if not data:
        raise ApiError(400, "文件是空的")
    if len(data) > 10 * 1048576:
        raise ApiError(400, "图片不能超过 10MB")
    name = secrets.token_hex(8) + IMAGE_EXT.get(mime, ".img")
    S.uploads[name] = (mime, data, c.uid)
    return {"url": f"http://{c.host()}/uploads/{name}", "name": fname, "size": len(data)}


# ---------------------------------------------------------------------------------------------
# Intake, location, reports, notifications, membership
# ---------------------------------------------------------------------------------------------
@route("GET", "/intake/status", auth="optional")
def intake_status(c):
    return {"enabled": True}


@route("POST", "/intake/gathering")
def intake_gathering(c):
    sentence = text(c.body, "text", 200, "这句话")
    if not sentence:
        raise ApiError(400, "先说一句想组什么局")
    return intake.parse_gathering(sentence, local_now(), c.me["city"])


@route("POST", "/location/update")
def update_location(c):
    lat, lng = to_float(c.body.get("latitude")), to_float(c.body.get("longitude"))
    if lat is None or lng is None or not (-90 <= lat <= 90 and -180 <= lng <= 180):
        raise ApiError(400, "坐标不对")
    u = c.me
    u.update(lat=lat, lng=lng, locAt=now(), city=intake.city_near(lat, lng))
    return {"city": u["city"], "updatedAt": fmt(u["locAt"])}


def nearby_query(q):
    lat, lng = to_float(q.get("latitude")), to_float(q.get("longitude"))
    if lat is None or lng is None or not (-90 <= lat <= 90 and -180 <= lng <= 180):
        raise ApiError(400, "缺少坐标或坐标不对")
    radius = to_float(q.get("radius")) or 5.0
    return lat, lng, min(max(radius, 0.01), 20000.0), min(100, max(1, to_int(q.get("limit"), 20)))


@route("GET", "/location/nearby-users")
def nearby_users(c):
    lat, lng, radius, limit = nearby_query(c.query)
    found = []
    for u in S.users.values():
        if u["id"] != c.uid and u["lat"] is not None:
            d = intake.haversine_km(lat, lng, u["lat"], u["lng"])
            found.append({"userId": u["id"], "nickname": u["nickname"], "avatar": u["avatar"],
                          "distance": round(d, 3), "city": u["city"], "outOfRange": d > radius,
                          "updatedAt": fmt(u["locAt"])})
    return sorted(found, key=lambda x: x["distance"])[:limit]


@route("GET", "/location/nearby-posts")
def nearby_posts(c):
    lat, lng, radius, limit = nearby_query(c.query)
    found = []
    for p in S.posts.values():
        if p["lat"] is not None:
            d = intake.haversine_km(lat, lng, p["lat"], p["lng"])
            if d <= radius:
                found.append({**post_json(p, c.uid), "distance": round(d, 3)})
    return sorted(found, key=lambda x: x["distance"])[:limit]


@route("POST", "/report/submit")
def submit_report(c):
    b = c.body
    target = to_int(b.get("reportedUserId"))
    if target == c.uid:
        raise ApiError(400, "不能举报自己")
    user_or_400(target, "被举报的用户")
    kind = text(b, "type", 30, "举报类型", required=True)
    rid = S.next_id("report")
    S.reports.append({"id": rid, "reporterId": c.uid, "reportedUserId": target, "type": kind,
                      "reason": text(b, "reason", 500, "举报理由"),
                      "relatedType": text(b, "relatedType", 30, "关联类型"),
                      "relatedId": to_int(b.get("relatedId"), 0), "createdAt": now()})
    return {"id": rid, "status": "pending"}


def note_json(n):
    sender = S.users.get(n["fromUserId"], {})
    return {"id": n["id"], "type": n["type"], "title": n["title"], "content": n["content"],
            "status": n["status"], "relatedType": n["relatedType"],
            "relatedId": n["relatedId"], "fromUserId": n["fromUserId"],
            "fromUserNickname": sender.get("nickname", ""), "fromUserAvatar": sender.get("avatar", ""),
            "createTime": fmt(n["createTime"])}


@route("GET", "/notification/list")
def list_notes(c):
    status = c.query.get("status", "")
    mine = [n for n in reversed(S.notes) if n["userId"] == c.uid and (not status or n["status"] == status)]
    out = paged(mine, c.query)
    out["list"] = [note_json(n) for n in out["list"]]
    return out


@route("GET", "/notification/unread-count")
def notes_unread(c):
    return {"unreadCount": sum(1 for n in S.notes if n["userId"] == c.uid and n["status"] == "unread")}


@route("POST", r"/notification/read/(\d+)")
def note_read(c):
    n = next((n for n in S.notes if n["id"] == to_int(c.args[0]) and n["userId"] == c.uid), None)
    if n is None:
        raise ApiError(404, "这条通知不存在")
    n["status"] = "read"
    return note_json(n)


@route("POST", "/notification/read-all")
def notes_read_all(c):
    affected = 0
    for n in S.notes:
        if n["userId"] == c.uid and n["status"] == "unread":
            n["status"], affected = "read", affected + 1
    return {"affected": affected}


# level, name, description, badge colour, min points, discount rate, match boost, daily like bonus
LEVELS = [
    (1, "新旅人", "刚出发，发动态、组局、参加局都能攒积分", "#9E9E9E", 0, 1.0, 0.0, 0),
    (2, "同行者", "常出来玩的人，匹配时略靠前", "#4CAF50", 50, 0.98, 0.05, 5),
    (3, "资深旅人", "组过局也参加过局的老手", "#2196F3", 200, 0.95, 0.10, 10),
    (4, "旅途达人", "圈子里的熟面孔", "#FF9800", 500, 0.90, 0.20, 20),
    (5, "传奇领队", "组局无数的领队", "#9C27B0", 1000, 0.85, 0.30, 30),
]
POINTS = {"post": 5, "comment": 1, "hosted": 20, "completed": 10, "joined": 10}


def points_of(uid):
    p = POINTS["post"] * sum(1 for x in S.posts.values() if x["userId"] == uid)
    p += POINTS["comment"] * sum(1 for x in S.comments.values() if x["userId"] == uid)
    for g in S.gatherings.values():
        if g["hostUserId"] == uid and g["status"] in ("published", "in_progress", "completed"):
            p += POINTS["hosted"] + (POINTS["completed"] if g["status"] == "completed" else 0)
        if uid in g["members"]:
            p += POINTS["joined"]
    return p


@route("GET", "/membership/my-level")
def my_level(c):
    pts = points_of(c.uid)
    cur = [lv for lv in LEVELS if pts >= lv[4]][-1]
    nxt = next((lv for lv in LEVELS if lv[4] > pts), None)
    return {"level": cur[0], "levelName": cur[1], "levelDesc": cur[2], "badgeColor": cur[3],
            "currentPoints": pts, "totalPoints": pts, "minPoints": cur[4], "discountRate": cur[5],
            "matchBoost": cur[6], "dailyLikeBonus": cur[7],
            "nextLevelName": nxt[1] if nxt else "", "nextLevelPoints": nxt[4] if nxt else 0}


PLANS = [
    ("MONTHLY", "连续包月", "25", 30, True, ["主动发起聊天不扣额度", "查看谁看过我", "专属会员标识"], False),
    ("QUARTERLY", "季卡", "68", 90, False, ["主动发起聊天不扣额度", "查看谁看过我", "专属会员标识"], False),
    ("YEARLY", "年卡", "238", 365, False, ["主动发起聊天不扣额度", "查看谁看过我", "专属会员标识", "组局优先推荐"], True),
]


@route("GET", "/membership/plans")
def membership_plans(c):
    return [{"code": p[0], "name": p[1], "priceYuan": p[2], "periodDays": p[3], "autoRenew": p[4],
             "benefits": p[5], "recommended": p[6]} for p in PLANS]


@route("GET", "/membership/subscription")
def membership_subscription(c):
    # Membership cannot be paid for here, so nobody ever has an active subscription.
    return {"active": False, "planCode": "", "status": "none", "autoRenew": False,
            "currentPeriodEnd": "", "remainDays": 0, "expiringSoon": False}


# ---------------------------------------------------------------------------------------------
# Test controls (/__stub/...)
# ---------------------------------------------------------------------------------------------
def stub_control(name, body):
    if name == "clock":
        step = to_float(body.get("advanceSeconds"))
        if step is None:
            raise ApiError(400, "advanceSeconds must be a number")
        S.offset += step
        return {"offsetSeconds": S.offset, "now": fmt(now())}
    if name == "release":
        if body.get("none"):
            S.release = build_release(INSTALLED_CODE, INSTALLED_NAME, "", False, 1)
        else:
            code = to_int(body.get("versionCode"))
            if code is None or code < 1:
                raise ApiError(400, "versionCode must be a positive integer")
            S.release = build_release(code, str(body.get("versionName") or f"build {code}"),
                                      str(body.get("notes") or ""), bool(body.get("force")),
                                      to_int(body.get("minSupportedCode"), 1))
        return manifest()["app"]
    if name == "reset":
        S.reset()
        return {"reset": True}
    raise ApiError(404, "unknown stub control")


# ---------------------------------------------------------------------------------------------
# HTTP plumbing
# ---------------------------------------------------------------------------------------------
class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    server_version = "TelravelStandIn/1"

    def log_message(self, *args):  # keep quiet
        pass

    def do_GET(self):
        self.dispatch("GET")

    def do_POST(self):
        self.dispatch("POST")

    def do_PUT(self):
        self.dispatch("PUT")

    def do_DELETE(self):
        self.dispatch("DELETE")

    def read_body(self):
        if "chunked" in (self.headers.get("Transfer-Encoding") or "").lower():
            out = b""
            while True:
                size = int(self.rfile.readline().split(b";")[0].strip() or b"0", 16)
                if size == 0:
                    while self.rfile.readline() not in (b"\r\n", b"\n", b""):
                        pass
                    return out
                out += self.rfile.read(size)
                self.rfile.readline()
        length = to_int(self.headers.get("Content-Length"), 0)
        if length > 20 * 1048576:
            raise ApiError(413, "请求体太大")
        return self.rfile.read(length) if length > 0 else b""

    def send(self, status, data, ctype, extra=None):
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        for k, v in (extra or {}).items():
            self.send_header(k, v)
        self.end_headers()
        self.wfile.write(data)

    def send_json(self, status, obj, extra=None):
        self.send(status, json.dumps(obj, ensure_ascii=False).encode("utf-8"),
                  "application/json; charset=utf-8", extra)

    def dispatch(self, method):
        url = urlsplit(self.path)
        path = url.path.rstrip("/") or "/"
        query = {k: v[-1] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        try:
            raw = self.read_body()
        except (ApiError, ValueError):
            self.close_connection = True
            return self.send_json(400, {"code": 400, "msg": "请求体读不出来", "data": None})
        try:
            with S.lock:
                if path.startswith("/__stub/") and method == "POST":
                    data = stub_control(path[len("/__stub/"):], Ctx(self, query, raw, ()).body)
                    return self.send_json(200, {"code": 0, "msg": "", "data": data})
                if path.startswith(API + "/"):
                    return self.api(method, path[len(API):], query, raw)
                if path in ("/android/versions.json", "/download/versions.json") and method == "GET":
                    return self.send_json(200, manifest(), {"Cache-Control": "no-cache"})
                if path.startswith("/download/") and method == "GET":
                    return self.apk(path[len("/download/"):])
                if path.startswith("/uploads/") and method == "GET" and path[9:] in S.uploads:
                    mime, data, _ = S.uploads[path[9:]]
                    return self.send(200, data, mime)
                raise ApiError(404, "接口不存在")
        except ApiError as e:
            self.send_json(e.http, {"code": e.code, "msg": e.msg, "data": None})
        except Exception:  # a bug in the stand-in: say so instead of hanging up
            traceback.print_exc(file=sys.stderr)
            self.send_json(500, {"code": 500, "msg": "服务内部错误", "data": None})

    def api(self, method, path, query, raw):
        allowed = False
        for m, pattern, fn, auth in ROUTES:
            match = pattern.match(path)
            if not match:
                continue
            allowed = True
            if m != method:
                continue
            c = Ctx(self, query, raw, match.groups())
            header = self.headers.get("Authorization") or ""
            token = header[7:].strip() if header.lower().startswith("bearer ") else ""
            if auth != "none" and (token or auth == "required"):
                c.uid = verify_token(token) if token else None
                if c.uid is None:
                    raise ApiError(401, "未登录或登录已过期")
            return self.send_json(200, {"code": 0, "msg": "", "data": fn(c)})
        raise ApiError(405, "请求方法不对") if allowed else ApiError(404, "接口不存在")

    def apk(self, name):
        r = S.release
        if name != r["file"]:
            raise ApiError(404, "安装包不存在")
        data, size = r["bytes"], len(r["bytes"])
        head = {"Accept-Ranges": "bytes", "ETag": f'"{r["sha256"]}"', "Cache-Control": "no-cache"}
        ctype = "application/vnd.android.package-archive"
        m = re.fullmatch(r"bytes=(\d*)-(\d*)", (self.headers.get("Range") or "").strip())
        if not m or not (m.group(1) or m.group(2)):
            return self.send(200, data, ctype, head)
        if m.group(1):
            start, end = int(m.group(1)), min(int(m.group(2)) if m.group(2) else size - 1, size - 1)
        else:  # suffix range: the last N bytes
            start, end = max(0, size - int(m.group(2))), size - 1
        if start >= size or start > end:
            return self.send(416, b"", ctype, {**head, "Content-Range": f"bytes */{size}"})
        return self.send(206, data[start:end + 1], ctype, {**head, "Content-Range": f"bytes {start}-{end}/{size}"})


S = State()


def main():
    ap = argparse.ArgumentParser(description="Stand-in for the app's backend and update site (tests, local runs).")
    ap.add_argument("--host", default="127.0.0.1")
    ap.add_argument("--port", type=int, default=8765, help="0 picks a free port")
    ap.add_argument("--access-ttl", type=int, default=CFG.access_ttl, help="access token lifetime, seconds")
    ap.add_argument("--refresh-ttl", type=int, default=CFG.refresh_ttl, help="refresh token lifetime, seconds")
    ap.add_argument("--quota", type=int, default=CFG.quota, help="contact quota each new account starts with")
    ap.add_argument("--unlock-cost", type=int, default=CFG.unlock_cost, help="quota one unlock costs")
    args = ap.parse_args()
    CFG.access_ttl, CFG.refresh_ttl = args.access_ttl, args.refresh_ttl
    CFG.quota, CFG.unlock_cost = args.quota, args.unlock_cost
    server = ThreadingHTTPServer((args.host, args.port), Handler)
    server.daemon_threads = True
    print(f"LISTENING {server.server_address[1]}", flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
