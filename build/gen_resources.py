#!/usr/bin/env python3
"""Adds the Android resources that Kotlin sources reference and that neither src/main/res nor an AAR defines.

Usage, from the repo root: python3 build/gen_resources.py [kotlin files...]
Without arguments it scans the .kt files of the build (src/main/java and stubs/, minus build/not-compiled.txt).
It only adds (values inside <resources>, other resources as new files), never changes what exists, and a second run
adds nothing. Texts, colours, sizes and layouts are placeholders derived from the names and from the code's use.
"""
import calendar, os, re, struct, sys, zipfile, zlib

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
RES = os.path.join(ROOT, "src/main/res")
MANIFEST = os.path.join(ROOT, "src/main/AndroidManifest.xml")
R_JAVA = os.path.join(ROOT, "src/main/java/com/calnolia/xtplushpaper/R.java")
NS = 'xmlns:android="http://schemas.android.com/apk/res/android"'
HEAD = '<?xml version="1.0" encoding="utf-8"?>\n'
VALUE_FILES = {"string": "strings", "color": "colors", "dimen": "dimens", "integer": "integers", "array": "arrays",
               "attr": "attrs", "styleable": "attrs", "style": "styles", "id": "ids"}
PLACEHOLDER = "ic_placeholder"
BLUE, GREY, RED, GREEN, SLATE = "#1976D2", "#BDBDBD", "#D32F2F", "#388E3C", "#607D8B"
HUES = [("transparent", "#00000000"), ("shadow dim mask overlay", "#33000000"), ("white", "#FFFFFF"),
        ("black", "#000000"), ("red error delete", RED), ("green success", GREEN), ("orange warning", "#F57C00"),
        ("yellow", "#FBC02D"), ("pink", "#E91E63"), ("purple", "#7B1FA2"), ("teal", "#00796B"), ("blue", BLUE)]
DRAWABLE_COLORS = [("unselected inactive disabled pending normal off", GREY),
                   ("selected checked active select on current", BLUE), ("error red delete fail failed", RED),
                   ("success green completed done", GREEN), ("dim", "#66000000"), ("divider line", GREY)]
FRAMEWORK = ("android.widget.", "android.view.", "android.webkit.")
# library views, for code that does not import them by name
KNOWN = {n.split(".")[-1]: n for n in """androidx.recyclerview.widget.RecyclerView androidx.cardview.widget.CardView
    androidx.appcompat.widget.SwitchCompat androidx.appcompat.widget.Toolbar androidx.core.widget.NestedScrollView
    androidx.swiperefreshlayout.widget.SwipeRefreshLayout androidx.viewpager2.widget.ViewPager2
    com.google.android.material.button.MaterialButton com.google.android.material.bottomnavigation.BottomNavigationView
    com.google.android.material.tabs.TabLayout com.google.android.material.card.MaterialCardView
    com.google.android.material.textfield.TextInputLayout com.google.android.material.textfield.TextInputEditText
    de.hdodenhof.circleimageview.CircleImageView com.journeyapps.barcodescanner.DecoratedBarcodeView""".split()}
GENERIC_TYPES = {"View", "ViewGroup", "CompoundButton", "AbsListView", "AdapterView", "AbsSeekBar"}
BASE_TYPES = {"TextView", "ImageView", "LinearLayout", "FrameLayout", "Button"}
FILL = {"RecyclerView", "SwipeRecyclerView", "ViewPager2", "ViewPager", "WebView", "ListView", "GridView",
        "SwipeRefreshLayout", "ScrollView", "NestedScrollView", "DecoratedBarcodeView", "BarcodeView"}
GROUPS = ("Layout", "Group", "CardView")
BUTTONS = ("Button", "CheckBox", "Switch", "SwitchCompat", "RadioButton", "Chip", "ToggleButton")
GROUP_CHILD = {"RadioGroup": "RadioButton", "ChipGroup": "com.google.android.material.chip.Chip",
               "MaterialButtonToggleGroup": "com.google.android.material.button.MaterialButton"}
NAME_TYPES = [("btn button", "Button"), ("iv img image icon avatar logo photo", "ImageView"), ("tv text label title",
              "TextView"), ("et edit input", "EditText"), ("cb check checkbox", "CheckBox"), ("radio", "RadioButton"),
              ("rv recycler list", "androidx.recyclerview.widget.RecyclerView"), ("progress", "ProgressBar"),
              ("switch", "androidx.appcompat.widget.SwitchCompat"), ("toolbar", "androidx.appcompat.widget.Toolbar"),
              ("container fl frame", "FrameLayout"), ("layout ll panel section", "LinearLayout"), ("web", "WebView"),
              ("card", "androidx.cardview.widget.CardView"), ("scroll", "ScrollView"), ("spinner", "Spinner"),
              ("seek seekbar", "SeekBar")]
CONTAINER_WORDS = {"container", "layout", "ll", "fl", "frame", "panel", "section", "card"}
GENERIC_VARS = {"view", "root", "rootView", "it", "v", "itemView", "requireView", "this", "parent"}
OPT = r"\s*(?:\?|!!)?\.\s*"  # ".", "?." or "!!."
ACTIONS = r"(text\s*=|setText\s*\(|append\s*\(|addView\s*\(|removeAllViews\s*\(|progress\s*=|max\s*=|setProgress\s*\()"
FIND_VIEW = r"(?:\b(\w+)(?:\(\))?%s)?findViewById\s*(?:<\s*([\w.]+)\s*\??\s*>)?\s*\(\s*R\.id\.(\w+)\s*\)" % OPT
INFLATE = (r"\b(\w+)\s*(?::\s*[\w.]+\??)?\s*=\s*(?:[\w.]+(?:\([^()]*\))?%s)*inflate\s*\(\s*"
           r"(?:(?!R\.)[\w.]+(?:\([^()]*\))?\s*,\s*)?(?:R\.layout\.(\w+)|(\w+))" % OPT)
AFTER_CONTENT_VIEW = r"setContentView\s*\(\s*$"
XML_BODIES = {"network": '<network-security-config>\n    <base-config cleartextTrafficPermitted="true">\n'
                         '        <trust-anchors>\n            <certificates src="system"/>\n        </trust-anchors>\n'
                         '    </base-config>\n</network-security-config>\n',
              "backup": "<full-backup-content/>\n",
              "extraction": "<data-extraction-rules>\n    <cloud-backup/>\n</data-extraction-rules>\n",
              "": '<paths>\n    <cache-path name="cache" path="."/>\n    <files-path name="files" path="."/>\n'
                  '    <external-path name="external" path="."/>\n'
                  '    <external-files-path name="external_files" path="."/>\n</paths>\n'}


def words(name):
    """Lower-case words of a camelCase or snake_case name."""
    snake = re.sub(r"(?<=[a-z0-9])(?=[A-Z])|(?<=[A-Z])(?=[A-Z][a-z])", "_", name).lower()
    return [w for w in snake.split("_") if w]


def sentence(name):
    ws = words(name)
    ws = [w for w in ws if w not in {"toast", "btn", "tv", "dialog", "title", "msg", "hint", "label", "txt", "common",
                                     "et", "iv", "tip"}] or ws
    return " ".join(ws)[:1].upper() + " ".join(ws)[1:]


def esc(text):
    text = text.replace("\\", "\\\\").replace("&", "&amp;").replace("<", "&lt;").replace("'", "\\'").replace('"', '\\"')
    return "\\" + text if text[:1] in "@?" else text


def add_defined(rel, text, found):
    """Records the (type, name) that the res file rel (e.g. values/strings.xml, layout/a.xml) defines."""
    kind = rel.split("/")[-2].split("-")[0]
    if kind != "values":
        found.add((kind, rel.split("/")[-1].split(".")[0]))
        found.update(("id", i) for i in re.findall(r"@\+?id/(\w+)", text))
        return
    for tag, attrs in re.findall(r"<([\w-]+)\b([^>]*)>", text):
        name, typ = re.search(r'\bname="([^"]+)"', attrs), re.search(r'\btype="(\w+)"', attrs)
        tag = (typ.group(1) if typ else None) if tag == "item" else "array" if tag.endswith("array") else \
            "styleable" if tag == "declare-styleable" else tag
        if name and tag:
            found.add((tag, name.group(1).replace(".", "_")))


def defined_resources():
    """What src/main/res and the AARs in target/aar define, and the texts of the res XML files."""
    found, texts = set(), []
    for dirpath, _, files in os.walk(RES):
        for f in files:
            texts.append(open(os.path.join(dirpath, f), encoding="utf-8").read() if f.endswith(".xml") else "")
            add_defined(os.path.relpath(os.path.join(dirpath, f), RES).replace(os.sep, "/"), texts[-1], found)
    aar_dir = os.path.join(ROOT, "target", "aar")
    aars = [f for f in os.listdir(aar_dir) if f.endswith(".aar")] if os.path.isdir(aar_dir) else []
    if not aars:
        sys.stderr.write("warning: no AARs in target/aar, so library resources are unknown\n")
    for name in aars:
        with zipfile.ZipFile(os.path.join(aar_dir, name)) as z:
            for e in z.namelist():
                if e.startswith("res/") and e.count("/") == 2 and not e.endswith("/"):
                    add_defined(e, z.read(e).decode("utf-8", "replace") if e.endswith(".xml") else "", found)
    return found, texts


def clean(src):
    """src with comments and string literals blanked, except the code of ${..} templates; offsets unchanged."""
    def blank(m):
        t = m.group(0)
        keep = [] if t[0] == "/" else [range(x.start(1), min(x.end(1), len(t) - 1))
                                       for x in re.finditer(r"\$\{([^{}]*)", t)]
        return "".join(ch if ch == "\n" or any(i in r for r in keep) else " " for i, ch in enumerate(t))
    return re.sub(r'//[^\n]*|/\*[\s\S]*?\*/|"""[\s\S]*?"""|"(?:\\.|[^"\\\n])*"|\'(?:\\.|[^\'\\\n])*\'', blank, src)


class Src:
    """A Kotlin file: cleaned text, imports, R references, and the extents of its functions and classes."""
    def __init__(self, path):
        c = self.c = clean(open(path, encoding="utf-8").read())
        self.pkg = (re.findall(r"^\s*package\s+([\w.]+)", c, re.M) or [""])[0]
        self.imports = {(m.group(2) or m.group(1).split(".")[-1]): m.group(1)
                        for m in re.finditer(r"^\s*import\s+([\w.]+)(?:\s+as\s+(\w+))?", c, re.M)}
        self.refs = [(m.group(1), m.group(2), m.start()) for m in re.finditer(r"(?<![\w.])R\.(\w+)\.(\w+)", c)]
        self.decls = dict(re.findall(r"\b(?:val|var)\s+(\w+)\s*:\s*([\w.]*[A-Z]\w*)", c))
        self.match, stack = {}, []  # offset of each "{" -> offset of its "}"
        for m in re.finditer(r"[{}]", c):
            if m.group() == "{":
                stack.append(m.start())
            elif stack:
                self.match[stack.pop()] = m.start()
        self.funs, self.classes = [], []  # (start, end, name, related types[, supertypes])
        for m in re.finditer(r"\bfun\s+(?:<[^>]*>\s*)?(?:([\w.]+)\.)?(\w+)\s*\(", c):
            close = self.close(m.end() - 1, "()")
            tail = re.match(r"\s*(?::[^{=\n]*)?([{=])", c[close + 1:])
            if tail:  # a block body, or an expression body up to the end of its statement
                start = close + 1 + tail.start(1)
                end = self.match.get(start, start) if tail.group(1) == "{" else self.close(start, "([{)]}", True)
                recv = [m.group(1).split(".")[-1]] if m.group(1) else []
                self.funs.append((m.start(), end, m.group(2), recv + params(c[m.end():close])))
        for m in re.finditer(r"\b(?:class|object|interface)\s+(\w+)", c):
            body, j, depth = None, m.end(), 0
            while j < len(c) and body is None:
                depth += {"(": 1, "<": 1, ")": -1, ">": -1}.get(c[j], 0)
                if c[j] == "{" and depth <= 0:
                    body = j
                elif c[j] == "\n" and depth <= 0 and not re.match(r"\s*[:,({]", c[j:]) \
                        and not re.search(r"[:,(]\s*$", c[m.end():j]):
                    break
                j += 1
            header = re.sub(r"\([^()]*\)", "()", re.sub(r"\([^()]*\)", "()", c[m.end():body or j]))
            self.classes.append((m.start(), self.match.get(body, j), m.group(1), params(c[m.end():body or j]),
                                 re.findall(r"[:,]\s*([A-Z]\w*)", header)))

    def close(self, i, pairs, statement=False):
        """The offset where the bracket at i closes, or (statement) where the statement from i ends."""
        depth, n = 0, len(pairs) // 2
        for j in range(i, len(self.c)):
            ch = self.c[j]
            depth += 1 if ch in pairs[:n] else -1 if ch in pairs[n:] else 0
            if (depth == 0 and not statement) or depth < 0 or \
                    (statement and depth == 0 and ch == "\n" and not re.match(r"\s*[.?]", self.c[j + 1:])):
                return j
        return len(self.c)

    def enclosing(self, scopes, pos):
        return sorted((s for s in scopes if s[0] <= pos <= s[1]), key=lambda s: s[1] - s[0])

    def fun_at(self, pos):
        return (self.enclosing(self.funs, pos) or [None])[0]


def params(text):
    return re.findall(r"\b\w+\s*:\s*([A-Z]\w*)", text)


def split_args(text):
    parts, depth = [""], 0
    for ch in text:
        depth += 1 if ch in "([{" else -1 if ch in ")]}" else 0
        parts += [""] if ch == "," and depth == 0 else []
        parts[-1] += ch if ch != "," or depth else ""
    return [p.strip() for p in parts if p.strip()]


def color_for(name, dark=False):
    w = words(name)
    has = lambda *k: bool(set(" ".join(k).split()) & set(w))
    text = [i for i, x in enumerate(w) if x in ("text", "txt", "title", "label")]
    dark = dark or ("dark" in w and (not text or w.index("dark") < text[0]))  # dark_text_x, not text_dark
    if text and not has("transparent", "shadow", "white", "black"):
        light = has("on") or dark
        return ("#B0B0B0" if light else "#757575") if has("secondary", "hint") else ("#FFFFFF" if light else "#212121")
    hue = next((col for keys, col in HUES if has(keys)), None)
    if hue or (has("button") and has("primary")):
        return hue or BLUE
    if has("bg", "background", "card", "sheet", "surface", "button"):
        return ("#2C2C2C" if dark else "#F5F5F5") if has("card", "secondary", "hover") else \
            ("#121212" if dark else "#FFFFFF")
    if has("primary", "accent", "link", "selected", "active"):
        return BLUE
    return ("#424242" if dark else GREY) if has("gray", "grey", "divider", "border", "line", "stroke") else SLATE


def dimen_for(name):
    w, steps = words(name), {"xs": 2, "s": 4, "m": 8, "l": 16, "xl": 24, "xxl": 32, "xxxl": 48}
    if "spacing" in w and w[-1] in steps:
        return "%ddp" % steps[w[-1]]
    rules = ((("text", "font"), "14sp"), (("margin", "padding"), "16dp"), (("radius", "corner"), "8dp"),
             (("height", "width"), "48dp"))
    return next((val for keys, val in rules if set(keys) & set(w)), "8dp")


def integer_values(names):
    """A number in the name; off/never 0, on 1; alpha in percent; else the order among the sibling options."""
    out, groups = {}, {}
    for n in names:
        w, num = words(n), re.findall(r"\d+", n)
        if "alpha" in w:
            out[n] = 40 if "disabled" in w else 100
        elif num or w[-1] in ("off", "never", "disabled", "none", "on", "enabled"):
            out[n] = int(num[-1]) if num else int(w[-1] in ("on", "enabled"))
        else:
            best = max((os.path.commonprefix([n, o]) for o in names if o != n), key=len, default="")
            group = groups.setdefault(best[:best.rfind("_") + 1], [])
            out[n] = len(group)
            group.append(n)
    return out


def array_items(name):
    w = words(name)
    if "week" in w or ("month" in w and "names" in w):
        return [calendar.day_name[(i + 6) % 7] for i in range(7)] if "week" in w else list(calendar.month_name)[1:]
    n, label = (12, "Month") if "months" in w else (30, "Day") if "days" in w else (3, sentence(name))
    return ["%s %d" % (label, i) for i in range(1, n + 1)]


def png(w, h, color):
    raw = b"".join(b"\x00" + bytes.fromhex(color[1:7]) * w for _ in range(h))
    chunk = lambda t, d: struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d) & 0xFFFFFFFF)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0)) +
            chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def shape(name, color, stroke=None, indent="", ns=" " + NS):
    w = words(name)
    oval = bool({"circle", "dot", "indicator"} & set(w))
    lines = ['<shape%s android:shape="%s">' % (ns, "oval" if oval else "rectangle"), '    <solid android:color="%s"/>' %
             color] + (['    <stroke android:width="1dp" android:color="%s"/>' % stroke] if stroke else []) + \
        ([] if oval else ['    <corners android:radius="4dp"/>']) + \
        ['    <size android:width="24dp" android:height="%s"/>' % ("1dp" if "divider" in w else "24dp"), "</shape>"]
    return "\n".join(indent + x for x in lines)


def drawable_file(name, bitmap):
    w = words(name)
    if bitmap:  # BitmapFactory decodes it: a PNG, as large as four coordinates x_y_w_h at the end of the name say
        nums = [int(x) for x in re.findall(r"_(\d+)(?=_|$)", name)[-4:]]
        size = (max(48, nums[0] + nums[2]), max(48, nums[1] + nums[3])) if len(nums) == 4 else (48, 48)
        return "drawable/%s.png" % name, png(size[0], size[1], "#90A4AE")
    if "selector" in w:
        items = [' android:state_%s="true"' % s for s in ("pressed", "checked", "selected")]
        inner = "".join("    <item%s>\n%s\n    </item>\n" % (s, shape(name, BLUE if s else "#90A4AE", None, " " * 8,
                                                                       "")) for s in items + [""])
        return "drawable/%s.xml" % name, "<selector %s>\n%s</selector>\n" % (NS, inner)
    color = next((col for keys, col in DRAWABLE_COLORS if set(keys.split()) & set(w)), None)
    stroke = None
    if not color and {"bg", "background", "border"} & set(w):
        color, stroke = ("#424242", "#616161") if "dark" in w else ("#EEEEEE", GREY)
    return "drawable/%s.xml" % name, HEAD + shape(name, color or ("#B0BEC5" if "dark" in w else SLATE), stroke) + "\n"


def anim_file(name):
    w = set(words(name))
    if w & {"slide", "translate"}:
        axis, far = "X" if w & {"left", "right"} else "Y", "-100%" if w & {"left", "top"} else "100%"
        a, b = (far, "0") if "in" in w else ("0", far)
        return HEAD + '<translate %s android:duration="200" android:from%sDelta="%s" android:to%sDelta="%s"/>\n' % (
            NS, axis, a, axis, b)
    a, b = ("1.0", "0.0") if "out" in w else ("0.0", "1.0")
    return HEAD + '<alpha %s android:duration="200" android:fromAlpha="%s" android:toAlpha="%s"/>\n' % (NS, a, b)


class Project:
    """Project classes: fully qualified name -> (simple name of the superclass, has an AttributeSet constructor)."""
    def __init__(self):
        self.classes = {}
        for base in ("src/main/java", "stubs"):
            for dirpath, _, files in os.walk(os.path.join(ROOT, base)):
                for f in [f for f in files if f.endswith(".kt")]:
                    text = open(os.path.join(dirpath, f), encoding="utf-8").read()
                    pkg = (re.findall(r"^\s*package\s+([\w.]+)", text, re.M) or [""])[0]
                    for m in re.finditer(r"\bclass\s+(\w+)[^{:]*?:\s*([\w.]+)", text):
                        self.classes[(pkg + "." if pkg else "") + m.group(1)] = (m.group(2).split(".")[-1],
                                                                                 "AttributeSet" in text)

    def resolve(self, t, src):
        t = t.rstrip("?")
        fq = t if "." in t else src.imports.get(t) or (src.pkg + "." + t if src.pkg + "." + t in self.classes else
                                                          KNOWN.get(t, t))
        return next((fq[len(p):] for p in FRAMEWORK if fq.startswith(p) and fq.count(".") == 2), fq)

    def base(self, tag):
        for _ in range(4):
            tag = self.classes[tag][0] if tag in self.classes else tag
        return tag.split(".")[-1]

    def best_type(self, cands, vid):
        cands = [t for t in cands if t.split(".")[-1] not in GENERIC_TYPES and self.classes.get(t, (0, 1))[1]]
        if cands:
            return max(cands, key=lambda t: (t.split(".")[-1] not in BASE_TYPES, -cands.index(t)))
        ws = [w for w in words(vid) if w in CONTAINER_WORDS] + words(vid)  # buttonContainer is a container
        return next((t for w in ws for keys, t in NAME_TYPES if w in keys.split()), "TextView")


class Gen:
    def __init__(self, paths):
        self.defined, texts = defined_resources()
        self.proj, self.srcs = Project(), [Src(p) for p in paths]
        self.plan, self.files = {}, {}  # (type, name) -> values line or res path; res path -> file content
        self.styleables, self.menu_ids = {}, set()
        rj = open(R_JAVA, encoding="utf-8").read() if os.path.exists(R_JAVA) else ""
        names = lambda kind: re.findall(r"static int (\w+) = \d+;",
                                        "".join(re.findall(r"class %s \{(.*?)\n    \}" % kind, rj, re.S)))
        self.r_styles = set(names("style"))  # R names of styles: Theme_Foo_Bar is Theme.Foo.Bar
        for name in names("styleable"):
            self.styleables.setdefault(name.split("_")[0], []).append(name.split("_", 1)[1])
        for text in texts + [open(MANIFEST, encoding="utf-8").read() if os.path.exists(MANIFEST) else ""]:
            for kind, name in re.findall(r"@(string|color|dimen|drawable|style|mipmap|xml|anim|array|integer)/([\w.]+)",
                                         text) + [("attr", n) for n in re.findall(r"\?attr/(\w+)", text)]:
                self.need(kind, name)

    def has(self, kind, name):
        return (kind, name) in self.defined or (kind, name) in self.plan

    def need(self, kind, name, arg=None):
        """Plans resource name of type kind unless it exists; arg is a string's text or "bitmap" for a drawable."""
        key = name.replace(".", "_")
        if self.has(kind, key):
            return
        if kind == "attr" and any(name in attrs for attrs in self.styleables.values()):
            return self.need_styleables()
        make = {"string": lambda: '<string name="%s">%s</string>' % (name, esc(arg or sentence(name))),
                "color": lambda: '<color name="%s">%s</color>' % (name, color_for(name)),
                "dimen": lambda: '<dimen name="%s">%s</dimen>' % (name, dimen_for(name)),
                "array": lambda: '<string-array name="%s">%s\n    </string-array>' % (
                    name, "".join("\n        <item>%s</item>" % esc(i) for i in array_items(name))),
                "attr": lambda: '<attr name="%s" format="color|reference"/>' % name,
                "style": lambda: self.style(key.replace("_", ".") if key in self.r_styles else name),
                "integer": lambda: None,  # integers are valued together, once all names are known
                "drawable": lambda: drawable_file(name, arg == "bitmap"),  # files: (res path, content)
                "mipmap": lambda: ("mipmap-mdpi/%s.png" % name, png(48, 48, BLUE)),
                "anim": lambda: ("anim/%s.xml" % name, anim_file(name)),
                "xml": lambda: ("xml/%s.xml" % name, HEAD + next(v for k, v in XML_BODIES.items() if k in name))}
        made = make[kind]() if kind in make else False
        if isinstance(made, tuple):  # a file
            self.files[made[0]] = made[1]
        if made is not False:
            self.plan[(kind, key)] = made[0] if isinstance(made, tuple) else made

    def style(self, real):
        w, dark, full = set(words(real.replace(".", "_"))), "Dark" in real, "fullscreen" in real.lower()
        items, parent = [("android:textColor", "?android:attr/textColorPrimary"), ("android:textSize", "14sp")], ""
        if real.startswith("Theme.") or (full and "dialog" in w):
            parent = "Theme.MaterialComponents.%sNoActionBar" % ("" if dark else "DayNight.")
            if "dialog" in w and not full:
                parent = "Theme.MaterialComponents.DayNight.Dialog.Alert"
            elif "ActionBar" in real and "NoActionBar" not in real:
                parent = "Theme.MaterialComponents.DayNight.DarkActionBar"
            self.need_styleables()
            attrs = {a for attrs in self.styleables.values() for a in attrs} | {n for k, n in self.plan if k == "attr"}
            items = [("colorPrimary", BLUE), ("colorPrimaryVariant", "#0D47A1"), ("colorOnPrimary", "#FFFFFF"),
                     ("colorSecondary", BLUE)] + [(a, color_for(a, dark)) for a in sorted(attrs)]
            items += [("android:windowIsFloating", "false")] if full else []
        elif "BottomSheet" in real:
            parent, items = "Theme.MaterialComponents.DayNight.BottomSheetDialog", []
        elif "dialog" in w and "animation" not in w:
            parent, items = "ThemeOverlay.MaterialComponents.Dialog.Alert", []
        elif "animation" in w:
            items = [("android:windowEnterAnimation", "@android:anim/fade_in"),
                     ("android:windowExitAnimation", "@android:anim/fade_out")]
        elif real.startswith("TextAppearance"):
            parent = "TextAppearance.AppCompat"
        body = "".join('\n        <item name="%s">%s</item>' % i for i in items)
        return '<style name="%s" parent="%s">%s\n    </style>' % (real, parent, body)

    def need_styleables(self):
        """R.java's styleables (TongCardTheme, ...): the app's theme attributes."""
        for group, attrs in self.styleables.items():
            if not self.has("styleable", group):
                self.plan[("styleable", group)] = '<declare-styleable name="%s">%s\n    </declare-styleable>' % (
                    group, "".join('\n        <attr name="%s"%s/>' % (a, "" if self.has("attr", a) else
                                                                     ' format="color|reference"') for a in attrs))
                self.defined.update(("attr", a) for a in attrs)

    def strings(self):
        """Strings, with %1$s.. for the format arguments that getString & co. pass after the id."""
        fmt = {"getString", "getStringSafe", "showToast", "showToastRes", "showErrorRes"}
        for s in self.srcs:
            fmt |= set(re.findall(r"\bfun\s+(?:\w+\.)?(\w+)\s*\(\s*\w+\s*:\s*Int\s*,\s*vararg", s.c))
        calls = {}
        for s in self.srcs:
            for kind, name, pos in [r for r in s.refs if r[0] == "string"]:
                call = re.search(r"(\w+)\s*(\()\s*$", s.c[max(0, pos - 80):pos])
                args = split_args(s.c[pos:s.close(max(0, pos - 80) + call.start(2), "()")])[1:] if call and \
                    call.group(1) in fmt and re.match(r"\s*,", s.c[pos + len(name) + 9:]) else []
                calls.setdefault(name, []).append([] if args[:1] and args[0].startswith("*") else args)
        for name, arg_lists in calls.items():
            marks = []
            for i in range(max(len(a) for a in arg_lists)):
                ints = all(re.match(r"-?\d+$|.*\.(size|length|count\(\))$", a[i]) for a in arg_lists if i < len(a))
                marks.append("%%%d$%s" % (i + 1, "d" if ints else "s"))
            self.need("string", name, sentence(name) + (": " + ", ".join(marks) if marks else ""))

    def primary(self, s, cl):
        """Layouts that class cl inflates for itself: not in nested classes, and in onCreate* when it has several."""
        inner = [(n, p) for n, p in s.lrefs if cl[0] <= p <= cl[1] and s.enclosing(s.classes, p)[0] == cl]
        funs = lambda p: [f for f in s.enclosing(s.funs, p) if f[0] >= cl[0]]
        prim = [n for n, p in inner if not funs(p) or funs(p)[-1][2].startswith(("onCreate", "onViewCreated"))
                or re.search(AFTER_CONTENT_VIEW, s.c[max(0, p - 40):p])]
        return prim or [n for n, _ in inner]

    def related(self, s, pos):
        """Types that the code at pos works for: receivers and parameters of its functions, its classes."""
        return [t for f in s.enclosing(s.funs, pos) for t in f[3]] + \
               [t for cl in s.enclosing(s.classes, pos) for t in [cl[2]] + cl[3]]

    def layouts_for(self, s, pos, recv):
        """The layouts that a findViewById at pos (called on recv) looks into."""
        for same in (True, False):  # a variable bound to an inflated layout, in this function first
            found = [ls for v, f, ls in s.bindings if v == recv and (f == s.fun_at(pos) or
                                                                    not same and recv not in GENERIC_VARS)]
            if recv and found:
                return set().union(*found)
        for f in s.enclosing(s.funs, pos):
            if any(f[0] <= p <= f[1] for _, p in s.lrefs):
                return {n for n, p in s.lrefs if f[0] <= p <= f[1]}
        for cl in s.enclosing(s.classes, pos):
            if self.primary(s, cl):
                return set(self.primary(s, cl))
        for t in self.related(s, pos):  # helper files: extension functions, parameters, split classes
            found = {n for s2, cl in self.by_class.get(t, []) for n in self.primary(s2, cl)}
            if found:
                return found
        found = {n for cl in s.enclosing(s.classes, pos) for subs in self.by_class.values() for s2, sub in subs
                 if cl[2] in sub[4] for n in self.primary(s2, sub)}  # a base class: its subclasses' layouts
        return found or {n for n, _ in s.lrefs}

    def decl_type(self, s, pos, var):
        for s2 in [s] + [s2 for t in self.related(s, pos) for s2, _ in self.by_class.get(t, [])]:
            if var in s2.decls:
                return s2.decls[var], s2
        return None, s

    def add_view(self, layout, vid, types, parent=None):
        v = self.views.setdefault(layout, {}).setdefault(vid, {"types": [], "parent": None})
        v["types"] += types
        v["parent"] = parent or v["parent"]

    def layouts(self):
        self.by_class, self.views, self.spinner, self.flags, var_ids, acts = {}, {}, set(), {}, {}, {}
        for s in self.srcs:
            for cl in s.classes:
                self.by_class.setdefault(cl[2], []).append((s, cl))
            lines = [(n, p, s.c[s.c.rfind("\n", 0, p) + 1:p]) for k, n, p in s.refs if k == "layout"]
            adapter = r"(ArrayAdapter\b.*,|setDropDownViewResource\s*\()\s*$"
            self.spinner |= {n for n, p, line in lines if re.search(adapter, line)}
            s.lrefs = [(n, p) for n, p, line in lines if n not in self.spinner]
            s.bindings = []  # (variable, function, layouts): val view = inflater.inflate(R.layout.x ...)
            for m in re.finditer(INFLATE, s.c):
                d = [x.start() for x in re.finditer(r"\b(?:val|var)\s+%s\b" % m.group(3), s.c[:m.start()])] \
                    if m.group(3) else []
                ls = {m.group(2)} if m.group(2) else {n for n, p in s.lrefs if d and d[-1] < p < m.start()}
                s.bindings += [(m.group(1), s.fun_at(m.start()), ls)] if ls else []
            for var, act in re.findall(r"\b(\w+)" + OPT + ACTIONS, s.c):
                acts.setdefault(var, set()).add(action(act))
        for s in self.srcs:
            s.var_ids = {}
            for m in re.finditer(FIND_VIEW, s.c):
                recv, targ, vid = m.groups()
                cast = re.match(r"\s*as\??\s*([\w.]+)", s.c[m.end():])
                types = [(t, s) for t in (targ, cast and cast.group(1)) if t]
                line = s.c[s.c.rfind("\n", 0, m.start()) + 1:m.start()]
                d = re.search(r"(?:\b(?:val|var)\s+)?(?:this\.)?(\w+)\s*(?::\s*([\w.]+)\??)?\s*=\s*$", line)
                if d:  # name = findViewById(..): the name's declared type, and what the code does with it
                    s.var_ids[d.group(1)] = var_ids[d.group(1)] = vid
                    self.flags.setdefault(vid, set()).update(acts.get(d.group(1), ()))
                    t, s2 = (d.group(2), s) if d.group(2) else self.decl_type(s, m.start(), d.group(1))
                    types += [(t, s2)] if t else []
                chain = re.match(OPT + ACTIONS, s.c[m.end():])
                self.flags.setdefault(vid, set()).update([action(chain.group(1))] if chain else [])
                parent = s.var_ids.get(recv) if recv not in GENERIC_VARS else None
                if parent and ("id", vid) in self.defined:  # a library view's own child, e.g. inside a barcode view
                    continue
                for layout in self.layouts_for(s, m.start(), recv):
                    self.add_view(layout, vid, [self.proj.resolve(t, s2) for t, s2 in types], parent)
        for s in self.srcs:  # fragment containers of activities; the buttons of RadioGroups & co.
            own = [n for n, p in s.lrefs if re.search(AFTER_CONTENT_VIEW, s.c[max(0, p - 40):p])]
            for vid in re.findall(r"\.(?:replace|add)\s*\(\s*R\.id\.(\w+)", s.c):
                self.flags.setdefault(vid, set()).add("frag")
                for layout in own:
                    self.add_view(layout, vid, ["FrameLayout"])
            for m in re.finditer(r"\b(\w+)%s(?:check\s*\(\s*R\.id\.(\w+)\s*\)|(?:setOnCheckedChangeListener|"
                                 r"addOnButtonCheckedListener)\s*(?:\([^)]*\)\s*)?\{)" % OPT, s.c):
                gid = s.var_ids.get(m.group(1)) or var_ids.get(m.group(1))
                block = s.c[m.end():s.match.get(m.end() - 1, m.end())]
                kids = [m.group(2)] if m.group(2) else re.findall(r"(?:==\s*R\.id\.(\w+)|R\.id\.(\w+)\s*->)", block)
                for child in [k if isinstance(k, str) else k[0] or k[1] for k in kids]:
                    for layout in [l for l, views in self.views.items() if gid in views and child != gid]:
                        self.add_view(layout, child, [], gid)
        for name in sorted({n for s in self.srcs for n, _ in s.lrefs} | self.spinner):
            if not self.has("layout", name):
                self.plan[("layout", name)] = "layout/%s.xml" % name
                self.files["layout/%s.xml" % name] = self.render(name)

    def render(self, layout):
        if layout in self.spinner and layout not in self.views:  # ArrayAdapter item: the root must be a TextView
            return HEAD + ('<TextView %s\n    android:layout_width="match_parent"\n    android:layout_height='
                           '"wrap_content"\n    android:padding="8dp"/>\n' % NS)
        views, info = self.views.get(layout, {}), {}
        for vid, v in views.items():
            tag = self.proj.best_type(v["types"], vid)
            parent = info.get(v["parent"])
            if parent and parent["base"] in GROUP_CHILD and self.proj.base(tag) in BASE_TYPES:
                tag = GROUP_CHILD[parent["base"]]
            fl, base = self.flags.get(vid, set()), self.proj.base(tag)
            if fl & {"add", "frag"} and not base.endswith(GROUPS):
                tag = base = "FrameLayout"
            fill = base in FILL or "frag" in fl or {"fragment", "container"} <= set(words(vid))
            info[vid] = {"tag": tag, "base": base, "flags": fl, "kids": [], "fill": fill,
                         "group": base.endswith(GROUPS) and base not in FILL}
        for vid, v in views.items():  # a SwipeRefreshLayout holds the list
            lists = [k for k in views if k != vid and info[k]["fill"] and not views[k]["parent"]]
            if info[vid]["base"] == "SwipeRefreshLayout" and lists and vid not in [x["parent"] for x in views.values()]:
                views[lists[0]]["parent"] = vid
        for vid, v in views.items():
            p = info.get(v["parent"])
            if p and (p["group"] or p["base"] == "SwipeRefreshLayout") and v["parent"] != vid:
                p["kids"].append(vid)
                p["fill"] |= info[vid]["fill"]
            else:
                v["parent"] = None
        roots = [k for k in views if not views[k]["parent"]]
        fill = any(info[k]["fill"] for k in roots)  # a list, pager, web view or fragment container: no ScrollView
        root = ('<LinearLayout%s\n    android:layout_width="match_parent"\n    android:layout_height="%s"\n'
                '    android:orientation="vertical"\n    android:padding="8dp">\n%s</LinearLayout>\n')
        body = "".join(self.view_xml(k, info, "    ", fill) for k in roots)
        if fill:
            return HEAD + root % (" " + NS, "match_parent", body)
        inner = "".join("    " + line + "\n" for line in (root % ("", "wrap_content", body)).splitlines())
        return HEAD + ('<ScrollView %s\n    android:layout_width="match_parent"\n    android:layout_height='
                       '"match_parent">\n%s</ScrollView>\n' % (NS, inner))

    def view_xml(self, vid, info, ind, weighted):
        v = info[vid]
        base, fl, w, label = v["base"], v["flags"], words(vid), "_".join(words(vid))
        small = "Image" in base or (base == "ProgressBar" and "prog" not in fl)
        a = ['android:id="@+id/%s"' % vid, 'android:layout_width="%s"' % ("wrap_content" if small else "match_parent"),
             'android:layout_height="%s"' % (("0dp" if weighted else "match_parent") if v["fill"] else "wrap_content")]
        a += ['android:layout_weight="1"'] if v["fill"] and weighted else []
        a += ['android:padding="8dp"'] + (['android:orientation="vertical"'] if base in ("LinearLayout", "RadioGroup")
                                           else [])
        if "EditText" in base:
            self.need("string", label, sentence(vid))
            kind = "textPassword" if {"password", "pwd"} & set(w) else "textEmailAddress" if "email" in w else \
                "phone" if {"phone", "mobile"} & set(w) else "text"
            a += ['android:hint="@string/%s"' % label, 'android:inputType="%s"' % kind]
        elif "Image" in base:
            self.need("drawable", PLACEHOLDER)
            a.append('android:src="@drawable/%s"' % PLACEHOLDER)
        elif base.endswith(BUTTONS) or (base.endswith("TextView") and "text" not in fl):
            self.need("string", label, sentence(vid))
            a.append('android:text="@string/%s"' % label)
        a += ['style="?android:attr/progressBarStyleHorizontal"'] if base == "ProgressBar" and "prog" in fl else []
        attrs = ("\n" + ind + "    ").join(a)
        if not v["kids"]:
            return "%s<%s %s/>\n" % (ind, v["tag"], attrs)
        kids = "".join(self.view_xml(k, info, ind + "    ", False) for k in v["kids"])
        return "%s<%s %s>\n%s%s</%s>\n" % (ind, v["tag"], attrs, kids, ind, v["tag"])

    def menus(self):
        """A menu holds an item for each id that its file handles: when (item.itemId), itemId ==, findItem(..)."""
        for s in self.srcs:
            for name in [n for k, n, _ in s.refs if k == "menu" and not self.has("menu", n)]:
                ids = [i for m in re.finditer(r"when\s*\(\s*[\w.?!]*itemId\s*\)\s*\{", s.c)
                       for i in re.findall(r"R\.id\.(\w+)", s.c[m.end():s.match.get(m.end() - 1, m.end())])]
                ids = list(dict.fromkeys(ids + re.findall(r"(?:itemId\s*==\s*|findItem\s*\(\s*|selectedItemId\s*=\s*)"
                                                          r"R\.id\.(\w+)", s.c)))
                for i in ids:
                    self.need("string", "_".join(words(i)), sentence(i))
                    self.need("drawable", PLACEHOLDER)
                items = "".join('    <item\n        android:id="@+id/%s"\n        android:icon="@drawable/%s"\n'
                                '        android:title="@string/%s"/>\n' % (i, PLACEHOLDER, "_".join(words(i)))
                                for i in ids)
                self.menu_ids.update(ids)
                self.plan[("menu", name)] = "menu/%s.xml" % name
                self.files["menu/%s.xml" % name] = HEAD + "<menu %s>\n%s</menu>\n" % (NS, items)

    def bitmaps(self):
        """Drawables that BitmapFactory.decodeResource reads, directly or through a variable of the same name."""
        decoded, idents = set(), set()
        for s in self.srcs:
            for m in re.finditer(r"decodeResource\s*\(([^()]*(?:\([^()]*\)[^()]*)*)\)", s.c):
                last = (split_args(m.group(1)) or [""])[-1]
                direct = re.match(r"R\.drawable\.(\w+)$", last)
                decoded.update([direct.group(1)] if direct else [])
                idents.update(re.findall(r"\w+$", last) if not direct else [])
        for s in self.srcs:
            if any(re.search(r"\b%s\b" % i, s.c) for i in idents):
                decoded |= {n for k, n, _ in s.refs if k == "drawable" and not
                            re.match(r"(ic|bg)_|.*(selector|background|bg|button|divider|indicator|circle)", n)}
        return decoded

    def run(self):
        self.strings()
        decoded = self.bitmaps()
        for kind in ("attr", "color", "dimen", "drawable", "mipmap", "anim", "array", "integer", "style", "xml"):
            for name in [n for s in self.srcs for k, n, _ in s.refs if k == kind]:
                self.need(kind, name, "bitmap" if name in decoded else None)
        self.layouts()
        self.menus()
        for n, val in integer_values([n for k, n in self.plan if k == "integer"]).items():
            self.plan[("integer", n)] = '<integer name="%s">%d</integer>' % (n, val)
        placed = {i for l, v in self.views.items() if ("layout", l) in self.plan for i in v} | self.menu_ids
        for name in [n for s in self.srcs for k, n, _ in s.refs if k == "id"]:
            if name not in placed and not self.has("id", name):
                self.plan[("id", name)] = '<item type="id" name="%s"/>' % name
        values, counts = {}, {}
        for (kind, _), line in self.plan.items():
            values.setdefault(VALUE_FILES.get(kind), []).append(line)
            counts[kind] = counts.get(kind, 0) + 1
        os.makedirs(os.path.join(RES, "values"), exist_ok=True)
        for fname, lines in [(f, l) for f, l in values.items() if f]:
            path = os.path.join(RES, "values", fname + ".xml")
            text = open(path, encoding="utf-8").read().replace("<resources/>", "<resources>\n</resources>") \
                if os.path.exists(path) else HEAD + "<resources>\n</resources>\n"
            i = text.rfind("</resources>")
            open(path, "w", encoding="utf-8").write(text[:i] + "".join("    %s\n" % line for line in lines) + text[i:])
        for rel, content in self.files.items():
            if not os.path.exists(os.path.join(RES, rel)):
                os.makedirs(os.path.dirname(os.path.join(RES, rel)), exist_ok=True)
                with open(os.path.join(RES, rel), "wb") as f:
                    f.write(content if isinstance(content, bytes) else content.encode("utf-8"))
        print("added: " + (", ".join("%d %s" % (n, k) for k, n in sorted(counts.items())) or "nothing"))


def action(text):
    """What the code does to a view: sets its text, adds views to it, or sets its progress."""
    return "prog" if re.match(r"progress|max|setProgress", text) else "add" if re.match(r"addView|removeAll", text) \
        else "text"


def build_files():
    with open(os.path.join(ROOT, "build", "not-compiled.txt")) as f:
        listed = {line.split("#")[0].strip() for line in f}
    return [os.path.join(dirpath, name) for base in ("src/main/java", "stubs")
            for dirpath, _, files in os.walk(os.path.join(ROOT, base)) for name in sorted(files)
            if name.endswith(".kt") and os.path.relpath(os.path.join(dirpath, name), ROOT) not in listed]


if __name__ == "__main__":
    Gen([os.path.abspath(a) for a in sys.argv[1:] if a.endswith(".kt")] or build_files()).run()
