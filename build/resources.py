#!/usr/bin/env python3
"""Build step run by Maven (generate-sources): unpacks the AARs, compiles the resources with Debian's aapt
into target/cuuut.ap_ and writes R for the app and each library package into target/generated-sources/r.

androidx/cardview/R.java is kept by hand with attrs at 0x7f02xxxx, but aapt v1 insists that attr is type 1.
So res/values/public.xml pins those attrs at 0x7f01xxxx and this script swaps type ids 1 and 2 afterwards,
in resources.arsc, in every binary XML of the apk and in the generated R files.
It also builds target/fixture.apk from src/test/fixture/AndroidManifest.xml for the scan tests."""
import glob, os, re, shutil, struct, subprocess, zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
TARGET = "target"
APK = os.path.join(TARGET, "cuuut.ap_")
R_DIR = os.path.join(TARGET, "generated-sources", "r")
REFERENCE_TYPES = (0x01, 0x02, 0x07, 0x08)  # reference, attribute, dynamic reference, dynamic attribute


def unpack(aar, into, classes):
    with zipfile.ZipFile(aar) as z:
        z.extractall(into)
    for jar in [os.path.join(into, "classes.jar")] + glob.glob(os.path.join(into, "libs", "*.jar")):
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as z:
                z.extractall(classes, [n for n in z.namelist() if n.endswith(".class")])
    # aapt v1 does not know <id name="x"/>.
    for xml in glob.glob(os.path.join(into, "res", "values*", "*.xml")):
        with open(xml, encoding="utf-8") as f:
            text = f.read()
        fixed = re.sub(r"<id name=", '<item type="id" name=', text)
        if fixed != text:
            with open(xml, "w", encoding="utf-8") as f:
                f.write(fixed)
    with open(os.path.join(into, "AndroidManifest.xml"), encoding="utf-8") as f:
        return re.search(r'package="([^"]+)"', f.read()).group(1)


def swap(value):
    if value >> 16 == 0x7f01:
        return value + 0x10000
    if value >> 16 == 0x7f02:
        return value - 0x10000
    return value


def swap_at(buf, off):
    struct.pack_into("<I", buf, off, swap(struct.unpack_from("<I", buf, off)[0]))


def swap_value(buf, off):
    """Res_value at off: size(2) res0(1) dataType(1) data(4)."""
    if buf[off + 3] in REFERENCE_TYPES:
        swap_at(buf, off + 4)


def chunks(buf, start, end):
    while start < end:
        kind, header, size = struct.unpack_from("<HHI", buf, start)
        yield start, kind, header, size
        start += size


def swap_arsc(buf):
    for pkg, kind, header, size in chunks(buf, struct.unpack_from("<H", buf, 2)[0], len(buf)):
        if kind != 0x0200:
            continue
        # Type names: string i of the type pool is type id i + 1.
        pool = pkg + struct.unpack_from("<I", buf, pkg + 268)[0]
        first = pool + struct.unpack_from("<H", buf, pool + 2)[0]
        a, b = struct.unpack_from("<II", buf, first)
        struct.pack_into("<II", buf, first, b, a)
        for pos, kind, head, size in chunks(buf, pkg + header, pkg + struct.unpack_from("<I", buf, pkg + 4)[0]):
            if kind not in (0x0201, 0x0202):
                continue
            if buf[pos + 8] in (1, 2):
                buf[pos + 8] = 3 - buf[pos + 8]
            if kind != 0x0201:
                continue
            count, entries = struct.unpack_from("<II", buf, pos + 12)
            for i in range(count):
                off = struct.unpack_from("<I", buf, pos + head + 4 * i)[0]
                if off == 0xFFFFFFFF:
                    continue
                entry = pos + entries + off
                esize, flags = struct.unpack_from("<HH", buf, entry)
                if flags & 0x0001:  # bag: parent, count, then (name, Res_value) items
                    swap_at(buf, entry + 8)
                    for j in range(struct.unpack_from("<I", buf, entry + 12)[0]):
                        item = entry + esize + 12 * j
                        swap_at(buf, item)
                        swap_value(buf, item + 4)
                else:
                    swap_value(buf, entry + esize)


def swap_xml(buf):
    for pos, kind, header, size in chunks(buf, struct.unpack_from("<H", buf, 2)[0], len(buf)):
        if kind == 0x0180:  # resource ids of attribute names
            for off in range(pos + header, pos + size, 4):
                swap_at(buf, off)
        elif kind == 0x0102:  # start element: attributes carry a typed value at +12
            ext = pos + header
            start, attr_size, count = struct.unpack_from("<HHH", buf, ext + 8)
            for i in range(count):
                swap_value(buf, ext + start + i * attr_size + 12)
        elif kind == 0x0104:  # CDATA
            swap_value(buf, pos + header + 4)


def swap_apk(path):
    with zipfile.ZipFile(path) as z:
        items = [(info, bytearray(z.read(info))) for info in z.infolist()]
    for info, data in items:
        if info.filename == "resources.arsc":
            swap_arsc(data)
        elif info.filename.endswith(".xml") and data[:2] == b"\x03\x00":
            swap_xml(data)
    with zipfile.ZipFile(path, "w") as z:
        for info, data in items:
            z.writestr(info, bytes(data))


def main():
    shutil.rmtree(os.path.join(TARGET, "aar", "unpacked"), ignore_errors=True)
    shutil.rmtree(R_DIR, ignore_errors=True)
    os.makedirs(R_DIR)
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
               "-M", "src/main/AndroidManifest.xml", "-I", FRAMEWORK, "-S", "src/main/res",
               "-J", R_DIR, "-F", APK]
    packages = []
    for scope, classes in (("main", "classes"), ("test", "test-classes")):
        for aar in sorted(glob.glob(os.path.join(TARGET, "aar", scope, "*.aar"))):
            into = os.path.join(TARGET, "aar", "unpacked", os.path.basename(aar)[:-4])
            package = unpack(aar, into, os.path.join(TARGET, classes))
            if scope == "main" and os.path.isdir(os.path.join(into, "res")):
                command += ["-S", os.path.join(into, "res")]
                # CardView reads the hand-kept androidx/cardview/R.java.
                if package != "androidx.cardview":
                    packages.append(package)
    subprocess.run(command + ["--extra-packages", ":".join(packages)], check=True)
    swap_apk(APK)
    for java in glob.glob(os.path.join(R_DIR, "**", "R.java"), recursive=True):
        with open(java, encoding="utf-8") as f:
            text = f.read()
        with open(java, "w", encoding="utf-8") as f:
            f.write(re.sub(r"0x7f0([12])", lambda m: "0x7f0" + ("2" if m.group(1) == "1" else "1"), text))
    subprocess.run(["aapt", "package", "-f", "-M", "src/test/fixture/AndroidManifest.xml", "-I", FRAMEWORK,
                    "-F", os.path.join(TARGET, "fixture.apk")], check=True)


main()
