#!/usr/bin/env python3
"""Build step run by Maven (generate-sources): copies the Kotlin sources that are not left out,
unpacks the AARs' classes onto the classpath and links the app's and the AARs' resources with aapt."""
import glob, os, re, shutil, subprocess, sys, zipfile

root = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
t = os.path.join(root, "target")
exclude = [e.strip() for e in (sys.argv[1] if len(sys.argv) > 1 else "").split(",") if e.strip()]

src, dst = os.path.join(root, "src/main/java"), os.path.join(t, "kt-src")
shutil.rmtree(dst, ignore_errors=True)
for d, _, files in os.walk(src):
    for f in files:
        rel = os.path.relpath(os.path.join(d, f), src)
        if not any(rel.startswith("com/zenlelin/" + e) for e in exclude):
            os.makedirs(os.path.join(dst, os.path.dirname(rel)), exist_ok=True)
            shutil.copy(os.path.join(src, rel), os.path.join(dst, rel))

def unpack(jar, out):
    with zipfile.ZipFile(jar) as z:
        for n in z.namelist():
            if n.endswith("/") or (n.startswith("META-INF/") and not n.endswith(".kotlin_module")):
                continue
            z.extract(n, out)

res_dirs, packages = [], []
for kind, classes in (("aar", "classes"), ("aar-test", "test-classes")):
    for aar in sorted(glob.glob(os.path.join(t, kind, "*.aar"))):
        out = os.path.join(t, "aar-x", os.path.basename(aar)[:-4])
        if not os.path.isdir(out):
            with zipfile.ZipFile(aar) as z:
                z.extractall(out)
            for jar in [os.path.join(out, "classes.jar")] + glob.glob(os.path.join(out, "libs/*.jar")):
                if os.path.exists(jar):
                    unpack(jar, os.path.join(t, classes))
            for v in glob.glob(os.path.join(out, "res/values*/*.xml")):
                s = open(v, encoding="utf-8").read()
                s = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', s)
                s = re.sub(r'\s*<attr name="android:lStar"\s*/>', "", s)
                open(v, "w", encoding="utf-8").write(s)
        if os.path.isdir(os.path.join(out, "res")):
            res_dirs.append(os.path.join(out, "res"))
        if os.path.exists(os.path.join(out, "R.txt")):
            packages.append(re.search(r'package="([^"]+)"', open(os.path.join(out, "AndroidManifest.xml")).read()).group(1))

gen = os.path.join(t, "r-gen")
shutil.rmtree(gen, ignore_errors=True)
os.makedirs(gen)
cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", os.path.join(root, "src/main/AndroidManifest.xml"),
       "-S", os.path.join(root, "src/main/res")]
for r in res_dirs:
    cmd += ["-S", r]
cmd += ["-I", "/usr/share/android-framework-res/framework-res.apk", "-F", os.path.join(t, "app.apk"), "-J", gen,
        "--extra-packages", ":".join(sorted(set(packages)))]
subprocess.run(cmd, check=True)
core = os.path.join(gen, "androidx/core/R.java")
s = open(core).read()
m = re.search(r"public static (final )?int ColorStateListItem_lStar\s*=\s*(\d+);", s)
s = s.replace(m.group(0), m.group(0) + f"\n        public static final int ColorStateListItem_android_lStar={m.group(2)};", 1)
open(core, "w").write(s)
subprocess.run(["javac", "-nowarn", "-d", os.path.join(t, "classes")] + glob.glob(os.path.join(gen, "**/*.java"), recursive=True), check=True)
