#!/usr/bin/env python3
"""Build step run by Maven (generate-sources): unpacks the AARs in target/aars, compiles the app's
res with theirs through Debian's aapt, checks the ids against the committed R.java files, writes
and compiles one R class per library, and tells Robolectric where the manifest and resources are."""
import glob
import os
import re
import shutil
import subprocess
import sys
import zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
T = "target"
CLASSES = f"{T}/classes"
COMMITTED_R = {"com.valbeno.parent": "src/main/java/com/valbeno/parent/R.java",
               "coil3.core": "src/main/java/coil3/core/R.java"}


def unpack_classes(aar, zf):
    for name in zf.namelist():
        if name == "classes.jar" or (name.startswith("libs/") and name.endswith(".jar")):
            jar_path = f"{T}/aar-jars/{os.path.basename(aar)}-{os.path.basename(name)}"
            with open(jar_path, "wb") as f:
                f.write(zf.read(name))
            with zipfile.ZipFile(jar_path) as jar:
                for entry in jar.namelist():
                    if entry.endswith("/") or entry in ("META-INF/MANIFEST.MF",):
                        continue
                    out = os.path.join(CLASSES, entry)
                    os.makedirs(os.path.dirname(out), exist_ok=True)
                    # Service files of several jars are joined, so every provider stays registered.
                    mode = "ab" if entry.startswith("META-INF/services/") else "wb"
                    with open(out, mode) as f:
                        f.write(jar.read(entry))
                        if mode == "ab":
                            f.write(b"\n")


MACROS = {}


def framework_attr(match):
    tag = re.sub(r'\s+format="[^"]*"', "", match.group(0))
    return tag.replace('name="android:lStar"', 'name="android_lStar" format="float"')


def rewrite_values(text):
    """Rewrites what Debian's aapt1 can't read in the libraries' values files."""
    text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", text)
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<dimen name="([^"]+)">([-\d.]+%)</dimen>',
                  r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
    text = re.sub(r'<attr [^>]*name="android:\w+"[^>]*>', framework_attr, text)
    return re.sub(r'\s*<item name="android:lStar">[^<]*</item>', "", text)


def inline_macros(text):
    for _ in range(3):
        text = re.sub(r"@macro/([\w.]+)", lambda m: MACROS.get(m.group(1), m.group(0)), text)
    return text


def unpack_res(zf, res_dir):
    for name in zf.namelist():
        if not name.startswith("res/") or name.endswith("/"):
            continue
        data = zf.read(name)
        folder = name.split("/")[1]
        if name.endswith(".xml"):
            text = data.decode("utf-8")
            if folder.startswith("values"):
                text = rewrite_values(text)
            else:
                text = re.sub(r'"@id/', '"@+id/', text)
                text = re.sub(r'\s*android:lStar="[^"]*"', "", text)
            text = inline_macros(text)
            data = text.encode("utf-8")
        out = os.path.join(res_dir, name[4:])
        os.makedirs(os.path.dirname(out), exist_ok=True)
        with open(out, "wb") as f:
            f.write(data)


def read_symbols(path):
    """{(type, name): (java type, value text)} of an R.txt."""
    symbols = {}
    with open(path) as f:
        for line in f:
            parts = line.split(" ", 3)
            if len(parts) == 4:
                symbols[(parts[1], parts[2])] = (parts[0], parts[3].strip())
    return symbols


def check_committed_ids(final):
    wrong = []
    for package, path in COMMITTED_R.items():
        kind = None
        for line in open(path):
            m = re.search(r"class (\w+) \{", line)
            if m:
                kind = m.group(1)
            m = re.search(r"int (\w+) = (0x[0-9a-f]+);", line)
            if m and kind:
                got = final.get((kind, m.group(1)), (None, None))[1]
                if got and got != m.group(2):
                    wrong.append(f"{package} R.{kind}.{m.group(1)}: R.java {m.group(2)}, aapt {got}")
    return wrong


def write_library_r(package, symbols, final, src_root):
    lines = [f"package {package};", "public final class R {"]
    kinds = sorted({k for k, _ in symbols})
    for kind in kinds:
        lines.append(f"public static final class {kind} {{")
        for (k, name), (jtype, _) in sorted(symbols.items()):
            if k != kind:
                continue
            value = final.get((k, name), (jtype, "{ }" if jtype == "int[]" else "0"))[1]
            value = "new int[] " + value if jtype == "int[]" else value
            lines.append(f"public static final {jtype} {name} = {value};")
        lines.append("}")
    lines.append("}")
    out = os.path.join(src_root, *package.split("."), "R.java")
    os.makedirs(os.path.dirname(out), exist_ok=True)
    with open(out, "w") as f:
        f.write("\n".join(lines) + "\n")
    return out


def main():
    for d in (f"{T}/aar-jars", f"{T}/aar-res", f"{T}/aapt", f"{T}/library-r"):
        shutil.rmtree(d, ignore_errors=True)
        os.makedirs(d)
    os.makedirs(CLASSES, exist_ok=True)
    shutil.rmtree(f"{CLASSES}/META-INF/services", ignore_errors=True)
    libraries = []
    aars = sorted(glob.glob(f"{T}/aars/*.aar"))
    for aar in aars:
        with zipfile.ZipFile(aar) as zf:
            for name in zf.namelist():
                if name.startswith("res/values") and name.endswith(".xml"):
                    MACROS.update(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>',
                                             zf.read(name).decode("utf-8")))
    for aar in aars:
        with zipfile.ZipFile(aar) as zf:
            unpack_classes(aar, zf)
            manifest = zf.read("AndroidManifest.xml").decode("utf-8")
            package = re.search(r'package="([^"]+)"', manifest).group(1)
            res_dir = f"{T}/aar-res/{os.path.basename(aar)[:-4]}"
            unpack_res(zf, res_dir)
            symbols_path = res_dir + ".R.txt"
            with open(symbols_path, "wb") as f:
                f.write(zf.read("R.txt") if "R.txt" in zf.namelist() else b"")
            libraries.append((package, res_dir, symbols_path))

    command = ["aapt", "package", "-f", "--auto-add-overlay", "--max-res-version", "29",
               "-M", "src/main/AndroidManifest.xml", "-I", FRAMEWORK, "-S", "src/main/res"]
    for _, res_dir, _ in libraries:
        if os.path.isdir(res_dir):
            command += ["-S", res_dir]
    command += ["-F", f"{T}/resources.ap_", "-J", f"{T}/aapt", "--output-text-symbols", f"{T}/aapt"]
    subprocess.run(command, check=True)

    final = read_symbols(f"{T}/aapt/R.txt")
    wrong = check_committed_ids(final)
    if wrong:
        sys.exit("Resource ids differ from the committed R.java:\n" + "\n".join(wrong))

    by_package = {}
    for package, _, symbols_path in libraries:
        if package not in COMMITTED_R:
            by_package.setdefault(package, {}).update(read_symbols(symbols_path))
    sources = [write_library_r(package, symbols, final, f"{T}/library-r")
               for package, symbols in by_package.items() if symbols]
    if sources:
        subprocess.run(["javac", "-nowarn", "-d", CLASSES, *sources], check=True)

    config_dir = f"{T}/test-classes/com/android/tools"
    os.makedirs(config_dir, exist_ok=True)
    with open(f"{config_dir}/test_config.properties", "w") as f:
        f.write(f"android_merged_manifest={os.path.abspath('src/main/AndroidManifest.xml')}\n"
                f"android_resource_apk={os.path.abspath(T + '/resources.ap_')}\n"
                "android_custom_package=com.valbeno.parent\n")


if __name__ == "__main__":
    main()
