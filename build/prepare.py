#!/usr/bin/env python3
"""Build step run by Maven (generate-sources of build/aars.xml).

0. Unpacks each AAR in target/aar (classes.jar, res/, AndroidManifest.xml) into target/aar/<group>.<artifact>/.
1. Stages the sources to compile: every file under src/main/java and stubs/main except those listed in
   build/not-compiled.txt and the R.java table, which aapt makes anew (symlinks in target/staged-src).
2. Links the resources with Debian's aapt: src/main/res with the res/ of every unpacked AAR, after the textual
   fixes that aapt 1 needs, into target/resources.ap_ and every R class. Each entry of R.java whose resource
   src/main/res holds keeps R.java's value through a generated public.xml.
3. Writes BuildConfig and the Robolectric test config that points at the linked resources.
"""
import os, re, shutil, subprocess, sys, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(ROOT, "target")
STAGED = os.path.join(TARGET, "staged-src")
AAR_DIR = os.path.join(TARGET, "aar")
PACKAGE = "com.calnolia.xtplushpaper"
R_JAVA = "src/main/java/com/calnolia/xtplushpaper/R.java"
VERSION_NAME = "1.0.0"
VERSION_CODE = 1


def unpack_aars():
    for name in sorted(os.listdir(AAR_DIR)):
        if not name.endswith(".aar"):
            continue
        dest = os.path.join(AAR_DIR, name[:-4])
        if os.path.exists(os.path.join(dest, "classes.jar")):
            continue
        with zipfile.ZipFile(os.path.join(AAR_DIR, name)) as z:
            for entry in z.namelist():
                if entry in ("classes.jar", "AndroidManifest.xml") or entry.startswith("res/"):
                    z.extract(entry, dest)
        if not os.path.exists(os.path.join(dest, "classes.jar")):
            zipfile.ZipFile(os.path.join(dest, "classes.jar"), "w").close()


def stage_sources():
    listed = set()
    with open(os.path.join(ROOT, "build", "not-compiled.txt")) as f:
        for line in f:
            line = line.split("#")[0].strip()
            if line:
                listed.add(line)
    shutil.rmtree(STAGED, ignore_errors=True)
    for base in ("src/main/java", "stubs/main"):
        for dirpath, _, files in os.walk(os.path.join(ROOT, base)):
            for name in files:
                path = os.path.relpath(os.path.join(dirpath, name), ROOT)
                if not name.endswith((".kt", ".java")) or path in listed or path == R_JAVA:
                    continue
                dest = os.path.join(STAGED, os.path.relpath(path, base))
                os.makedirs(os.path.dirname(dest), exist_ok=True)
                os.symlink(os.path.join(ROOT, path), dest)


def fixed_aar_res():
    """Copies each AAR's res/ with the fixes aapt 1 needs; returns (res dirs, manifest packages)."""
    out = os.path.join(TARGET, "aar-res")
    dirs, packages = [], []
    for name in sorted(os.listdir(AAR_DIR)):
        src = os.path.join(AAR_DIR, name)
        if not os.path.isdir(src):
            continue
        manifest = os.path.join(src, "AndroidManifest.xml")
        if os.path.exists(manifest):
            m = re.search(r'package="([^"]+)"', open(manifest, encoding="utf-8").read())
            if m and m.group(1) not in packages and m.group(1) != PACKAGE:
                packages.append(m.group(1))
        if not os.path.isdir(os.path.join(src, "res")):
            continue
        dest = os.path.join(out, name, "res")
        dirs.append(dest)
        if os.path.isdir(dest):
            continue
        shutil.copytree(os.path.join(src, "res"), dest)
        for dirpath, _, files in os.walk(dest):
            for f in files:
                if not f.endswith(".xml"):
                    continue
                p = os.path.join(dirpath, f)
                text = open(p, encoding="utf-8").read()
                new = text
                if os.path.basename(dirpath).startswith("values"):
                    new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', new)
                    new = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"\s*/>', r'<attr name="\1"/>', new)
                    new = new.replace('<dimen name="m3_fab_corner_size">30%</dimen>',
                                      '<item name="m3_fab_corner_size" type="dimen" format="fraction">30%</item>')
                if os.path.basename(dirpath).startswith("layout"):
                    new = new.replace('"@id/', '"@+id/')
                if new != text:
                    open(p, "w", encoding="utf-8").write(new)
    return dirs, packages


def defined_resources(res):
    """(type, name) of every resource that src/main/res defines."""
    found = set()
    for d in os.listdir(res):
        kind = d.split("-")[0]
        for f in os.listdir(os.path.join(res, d)):
            p = os.path.join(res, d, f)
            if kind != "values":
                found.add((kind, f.split(".")[0]))
                if f.endswith(".xml"):
                    for m in re.finditer(r'@\+id/(\w+)', open(p, encoding="utf-8").read()):
                        found.add(("id", m.group(1)))
                continue
            for m in re.finditer(r'<(\w+)[^>]*?name="([^"]+)"', open(p, encoding="utf-8").read()):
                tag, name = m.groups()
                if tag == "item":
                    t = re.search(r'type="(\w+)"', m.group(0))
                    tag = t.group(1) if t else None
                elif tag in ("string-array", "integer-array", "array"):
                    tag = "array"
                elif tag == "declare-styleable":
                    tag = None
                if tag:
                    found.add((tag, name.replace(".", "_")))
    return found


def public_xml(res, out_dir):
    """Pins the values of R.java for the resources that res/ holds."""
    defined = defined_resources(res)
    kind, lines, ids = None, [], []
    for line in open(os.path.join(ROOT, R_JAVA), encoding="utf-8"):
        m = re.search(r"static final class (\w+)", line)
        if m:
            kind = m.group(1)
            continue
        m = re.search(r"static (?:final )?int (\w+) = (-?\d+);", line)
        if not m or kind == "styleable":
            continue
        name, value = m.group(1), int(m.group(2)) & 0xFFFFFFFF
        if kind == "id" and ("id", name) in defined:
            ids.append(name)
        if (kind, name) in defined:
            real = name if kind != "style" else name.replace("_", ".")
            lines.append(f'  <public type="{kind}" name="{real}" id="0x{value:08x}"/>')
    values = os.path.join(out_dir, "values")
    os.makedirs(values, exist_ok=True)
    with open(os.path.join(values, "public.xml"), "w") as f:
        f.write("<resources>\n" + "\n".join(lines) + "\n</resources>\n")
    with open(os.path.join(values, "pinned_ids.xml"), "w") as f:
        f.write("<resources>\n" + "".join(f'  <item type="id" name="{n}"/>\n' for n in ids) + "</resources>\n")


def link_resources():
    res = os.path.join(ROOT, "src/main/res")
    aar_res, packages = fixed_aar_res()
    pinned = os.path.join(TARGET, "pinned-res")
    shutil.rmtree(pinned, ignore_errors=True)
    public_xml(res, pinned)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "--extra-packages", ":".join(packages),
           "-M", os.path.join(ROOT, "src/main/AndroidManifest.xml"),
           "-S", pinned, "-S", res]
    for d in aar_res:
        cmd += ["-S", d]
    cmd += ["-I", os.path.join(TARGET, "android-all-aapt.jar"), "-J", STAGED,
            "-F", os.path.join(TARGET, "resources.ap_")]
    os.makedirs(STAGED, exist_ok=True)
    r = subprocess.run(cmd, capture_output=True, text=True)
    if r.returncode != 0:
        sys.stderr.write(r.stdout + r.stderr)
        sys.exit("aapt failed")


def write_configs():
    gen = os.path.join(STAGED, *PACKAGE.split("."))
    os.makedirs(gen, exist_ok=True)
    with open(os.path.join(gen, "BuildConfig.java"), "w") as f:
        f.write(f"package {PACKAGE};\n\npublic final class BuildConfig {{\n"
                f"    public static final boolean DEBUG = true;\n"
                f"    public static final String APPLICATION_ID = \"{PACKAGE}\";\n"
                f"    public static final int VERSION_CODE = {VERSION_CODE};\n"
                f"    public static final String VERSION_NAME = \"{VERSION_NAME}\";\n}}\n")
    conf = os.path.join(TARGET, "robolectric-config", "com", "android", "tools")
    os.makedirs(conf, exist_ok=True)
    with open(os.path.join(conf, "test_config.properties"), "w") as f:
        f.write(f"android_resource_apk={os.path.join(TARGET, 'resources.ap_')}\n"
                f"android_merged_manifest={os.path.join(ROOT, 'src/main/AndroidManifest.xml')}\n"
                f"android_custom_package={PACKAGE}\n")


if __name__ == "__main__":
    unpack_aars()
    stage_sources()
    link_resources()
    write_configs()
