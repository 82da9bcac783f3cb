# Stand-in for the app's backend and update site, for tests and local runs:
# the one-sentence gathering intake (Chinese sentence -> draft fields) and the city table.
# Python 3.11 standard library only.
import math
import re
from datetime import datetime, timedelta

# name -> (latitude, longitude) of the city centre (approximate)
CITIES = {
    "北京": (39.904, 116.407), "上海": (31.230, 121.474), "广州": (23.129, 113.264),
    "深圳": (22.543, 114.058), "杭州": (30.274, 120.155), "成都": (30.573, 104.066),
    "重庆": (29.563, 106.551), "南京": (32.060, 118.797), "武汉": (30.593, 114.305),
    "西安": (34.342, 108.940), "苏州": (31.299, 120.585), "天津": (39.084, 117.201),
    "长沙": (28.228, 112.939), "郑州": (34.747, 113.625), "青岛": (36.067, 120.383),
    "厦门": (24.480, 118.089), "昆明": (25.038, 102.718), "大连": (38.914, 121.615),
    "宁波": (29.868, 121.544), "合肥": (31.821, 117.227), "福州": (26.075, 119.296),
    "济南": (36.651, 117.120), "沈阳": (41.805, 123.431), "哈尔滨": (45.803, 126.535),
    "长春": (43.817, 125.324), "南昌": (28.682, 115.858), "贵阳": (26.647, 106.630),
    "南宁": (22.817, 108.366), "海口": (20.044, 110.199), "三亚": (18.253, 109.512),
    "拉萨": (29.652, 91.172), "乌鲁木齐": (43.825, 87.617), "兰州": (36.061, 103.834),
    "太原": (37.870, 112.549), "石家庄": (38.042, 114.515), "无锡": (31.491, 120.312),
    "珠海": (22.271, 113.577), "东莞": (23.021, 113.752), "佛山": (23.022, 113.122),
    "桂林": (25.274, 110.290), "丽江": (26.872, 100.226), "大理": (25.606, 100.268),
    "香港": (22.320, 114.170), "澳门": (22.199, 113.544),
}


def haversine_km(lat1, lng1, lat2, lng2):
    r = 6371.0088
    p1, p2 = math.radians(lat1), math.radians(lat2)
    dp, dl = p2 - p1, math.radians(lng2 - lng1)
    a = math.sin(dp / 2) ** 2 + math.cos(p1) * math.cos(p2) * math.sin(dl / 2) ** 2
    return 2 * r * math.asin(min(1.0, math.sqrt(a)))


def city_near(lat, lng, within_km=80.0):
    """Name of the nearest known city centre within within_km, else ""."""
    best, best_d = "", within_km
    for name, (clat, clng) in CITIES.items():
        d = haversine_km(lat, lng, clat, clng)
        if d <= best_d:
            best, best_d = name, d
    return best


CN_DIGITS = {"零": 0, "一": 1, "二": 2, "两": 2, "三": 3, "四": 4, "五": 5, "六": 6, "七": 7, "八": 8, "九": 9}
NUM = r"(?:\d{1,3}|[零一二两三四五六七八九十]{1,3})"


def to_int(s):
    """'7' / '七' / '十二' / '二十三' -> int, or None."""
    if s is None or s == "":
        return None
    if s.isdigit():
        return int(s)
    if "十" in s:
        tens, _, ones = s.partition("十")
        t = CN_DIGITS.get(tens, None) if tens else 1
        o = CN_DIGITS.get(ones, None) if ones else 0
        return None if t is None or o is None else t * 10 + o
    if len(s) == 1:
        return CN_DIGITS.get(s)
    return None


def _normalize(text):
    full = "０１２３４５６７８９："
    half = "0123456789:"
    return text.translate(str.maketrans(full, half)).strip()


# --- date -----------------------------------------------------------------
WEEKDAY = {"一": 0, "二": 1, "三": 2, "四": 3, "五": 4, "六": 5, "日": 6, "天": 6, "末": 5}
RELATIVE_DAYS = {"今天": 0, "今晚": 0, "今早": 0, "明天": 1, "明晚": 1, "明早": 1, "后天": 2, "大后天": 3}


def _find_date(t, today):
    m = re.search(r"(\d{4})[-/年](\d{1,2})[-/月](\d{1,2})[日号]?", t)
    if m:
        try:
            return datetime(int(m.group(1)), int(m.group(2)), int(m.group(3))).date(), m.group(0)
        except ValueError:
            pass
    m = re.search(r"(" + NUM + r")月(" + NUM + r")[日号]", t)
    if m:
        mon, day = to_int(m.group(1)), to_int(m.group(2))
        try:
            d = datetime(today.year, mon, day).date()
            if d < today:
                d = datetime(today.year + 1, mon, day).date()
            return d, m.group(0)
        except (ValueError, TypeError):
            pass
    m = re.search(r"大后天|后天|明天|明晚|明早|今天|今晚|今早", t)
    if m:
        return today + timedelta(days=RELATIVE_DAYS[m.group(0)]), m.group(0)
    m = re.search(r"(下下|下|这|本)?(?:周|星期|礼拜)([一二三四五六日天末])", t)
    if m:
        monday = today - timedelta(days=today.weekday())
        d = monday + timedelta(days=WEEKDAY[m.group(2)])
        prefix = m.group(1) or ""
        if prefix == "下":
            d += timedelta(days=7)
        elif prefix == "下下":
            d += timedelta(days=14)
        elif prefix == "" and d < today:
            d += timedelta(days=7)
        return d, m.group(0)
    return None, ""


# --- clock ----------------------------------------------------------------
PERIODS = ["凌晨", "早上", "早晨", "上午", "中午", "下午", "傍晚", "晚上", "夜里", "今晚", "明晚", "今早", "明早", "晚"]
PERIOD_DEFAULT = {"凌晨": 6, "早上": 9, "早晨": 9, "今早": 9, "明早": 9, "上午": 10, "中午": 12, "下午": 15,
                  "傍晚": 18, "晚上": 19, "今晚": 19, "明晚": 19, "晚": 19, "夜里": 21}
EVENING = {"下午", "傍晚", "晚上", "夜里", "今晚", "明晚", "晚"}


def _find_clock(t):
    """-> (hour, minute, period, exact) or None. hour may be 24 for '晚上12点'."""
    period = next((p for p in PERIODS if p in t), "")
    m = re.search(r"(\d{1,2}):(\d{2})", t)
    h = mi = None
    if m:
        h, mi = int(m.group(1)), int(m.group(2))
    else:
        m = re.search(r"(" + NUM + r")\s*[点时](半|一刻|三刻|(" + NUM + r")分?)?", t)
        if m:
            h = to_int(m.group(1))
            tail = m.group(2) or ""
            mi = {"半": 30, "一刻": 15, "三刻": 45}.get(tail)
            if mi is None:
                mi = to_int(m.group(3)) or 0
    if h is None:
        if period:
            return PERIOD_DEFAULT[period], 0, period, False
        return None
    if h > 24 or mi > 59:
        return None
    if period in EVENING and h <= 12:
        h += 12
    elif period == "中午" and h < 6:
        h += 12
    return h, mi, period, True


# --- head count, category, location, title --------------------------------
CATEGORY_WORDS = [
    ("MOVIE", ["电影", "看片", "观影", "影院", "影城"]),
    ("SPORT", ["羽毛球", "篮球", "足球", "网球", "乒乓", "打球", "跑步", "健身", "游泳", "骑行", "瑜伽", "滑雪", "攀岩", "飞盘"]),
    ("TRAVEL", ["旅行", "旅游", "出游", "自驾", "徒步", "爬山", "登山", "露营", "看海", "古镇", "景点", "拼车", "看展", "展览", "博物馆", "逛"]),
    ("MEAL", ["火锅", "烧烤", "吃饭", "聚餐", "约饭", "干饭", "饭局", "宵夜", "夜宵", "早茶", "自助", "日料", "烤肉",
              "串串", "小龙虾", "喝酒", "咖啡", "奶茶", "下午茶"]),
    ("MEAL", ["吃"]),  # weakest hint, only when nothing more specific is said
]
DEFAULT_VERB = {"火锅": "吃", "烧烤": "吃", "宵夜": "吃", "夜宵": "吃", "早茶": "吃", "自助": "吃", "日料": "吃",
                "烤肉": "吃", "串串": "吃", "小龙虾": "吃", "咖啡": "喝", "奶茶": "喝", "下午茶": "喝",
                "电影": "看", "羽毛球": "打", "篮球": "打", "网球": "打", "乒乓": "打", "足球": "踢"}
VERBS = "吃喝看打踢去玩逛爬唱"
LOCATION_STOP = ["吃", "喝", "看", "打", "踢", "玩", "唱", "见", "集合", "碰头", "碰面", "一起", "聚", "约"]


def _find_category(t):
    best = None  # (position, category, word): the earliest specific keyword wins
    for cat, words in CATEGORY_WORDS:
        for w in words:
            i = t.find(w)
            if i >= 0 and (best is None or (i < best[0] and w != "吃")):
                best = (i, cat, w)
    return best


def _find_people(t):
    m = re.search(r"(" + NUM + r")\s*(?:个人|人|位|个小伙伴|个朋友)", t)
    if not m:
        return None
    n = to_int(m.group(1))
    return n if n and 1 <= n <= 200 else None


TIMEISH = r"\d\s*[点时:]|[今明后]天|[今明][晚早]|[周末]|星期|礼拜|早上|晚上|下午|上午|中午|傍晚|个人"


def _find_location(t, city):
    """Text after 在/去/到, or else right after the city name, up to a stop word or punctuation."""
    stops = LOCATION_STOP + [w for _, words in CATEGORY_WORDS for w in words]
    candidates = [m.group(1) for m in re.finditer(r"(?:在|去|到)([^，,。！!？?；;\s]{1,30})", t)]
    if city and city in t:
        candidates.append(t.split(city, 1)[1].lstrip("市"))
    for loc in candidates:
        loc = re.split(r"[，,。！!？?；;\s]", loc)[0]
        for name in CITIES:
            if loc.startswith(name):
                loc = loc[len(name):].lstrip("市")
                break
        cut = min([loc.find(s) for s in stops if loc.find(s) >= 0] + [len(loc)])
        loc = loc[:cut]
        if len(loc) >= 2 and not re.search(TIMEISH, loc):
            return loc
    return ""


def _title(t, found):
    if found:
        i, _, word = found
        if word == "吃":
            return "一起吃饭"
        if i > 0 and t[i - 1] in VERBS:
            phrase = t[i - 1] + word
        else:
            phrase = DEFAULT_VERB.get(word, "") + word
        return "一起" + phrase
    first = re.split(r"[，,。！!？?；;]", t)[0].strip()
    return first[:16] or "一起出来玩"


QUESTIONS = {"时间": "打算哪天、几点开始？", "地点": "具体在哪儿碰头？", "城市": "在哪个城市？"}


def parse_gathering(text, now, home_city=""):
    """text: one Chinese sentence; now: naive local datetime; home_city: city of the caller's last
    reported location ("" if unknown). Returns the draft fields the client reads."""
    t = _normalize(text)
    assumptions, missing = [], []

    found_city = min(((t.find(c), c) for c in CITIES if c in t), default=(0, ""))[1]
    city = found_city
    if not city and home_city:
        city = home_city
        assumptions.append(f"城市没说，按你最近的位置定在{home_city}")

    today = now.date()
    day, _ = _find_date(t, today)
    clock = _find_clock(t)
    start = ""
    if day is None and clock is None:
        missing.append("时间")
    else:
        if clock is None:
            clock = (19, 0, "", False)
            assumptions.append("时间只说了日子，先按晚上 19:00")
        elif not clock[3]:
            assumptions.append(f"时间只说了{clock[2]}，先按 {clock[0]:02d}:00")
        h, mi = clock[0], clock[1]
        if day is None:
            day = today
            if datetime(today.year, today.month, today.day, h % 24, mi) + timedelta(days=h // 24) <= now:
                day = today + timedelta(days=1)
                assumptions.append("没说哪天，这个钟点今天已过，按明天")
            else:
                assumptions.append("没说哪天，按今天")
        dt = datetime(day.year, day.month, day.day, h % 24, mi) + timedelta(days=h // 24)
        if dt <= now:
            assumptions.append("这个时间已经过了，记得改一下")
        start = dt.strftime("%Y-%m-%d %H:%M:%S")

    location = _find_location(t, city)
    if not location:
        missing.append("地点")
    if not city:
        missing.append("城市")

    people = _find_people(t)
    if people is None:
        people = 4
        assumptions.append("人数没说，先按 4 人")

    found = _find_category(t)
    if found:
        category = found[1]
    else:
        category = "MEAL"
        assumptions.append("类型没看出来，先归到吃饭")

    return {
        "title": _title(t, found),
        "category": category,
        "city": city,
        "location": location,
        "startTime": start,
        "maxParticipants": people,
        "description": text.strip(),
        "missingFields": missing,
        "assumptions": assumptions,
        "nextQuestion": QUESTIONS[missing[0]] if missing else "",
        "ready": not missing,
    }
