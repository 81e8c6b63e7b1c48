#!/usr/bin/env python3
"""Build step run by Maven (generate-sources): fetches the AARs (Maven can't resolve their POMs:
a generated POM copies them without transitives), unpacks their classes onto the classpath and links the app's and the AARs' resources with aapt."""
import glob, os, re, shutil, subprocess, sys, zipfile

root = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
t = os.path.join(root, "target")
C, L = "1.7.6", "2.8.7"
AARS = f"""androidx.activity:activity,activity-compose,activity-ktx:1.9.3
androidx.annotation:annotation-experimental:1.4.1
androidx.arch.core:core-runtime:2.2.0
androidx.autofill:autofill:1.0.0
androidx.compose.animation:animation-android,animation-core-android:{C}
androidx.compose.foundation:foundation-android,foundation-layout-android:{C}
androidx.compose.material:material-icons-core-android,material-icons-extended-android,material-ripple-android:{C}
androidx.compose.material3:material3-android:1.3.1
androidx.compose.runtime:runtime-android,runtime-saveable-android:{C}
androidx.compose.ui:ui-android,ui-geometry-android,ui-graphics-android,ui-text-android,ui-unit-android,ui-util-android:{C}
androidx.core:core,core-ktx:1.13.1
androidx.customview:customview-poolingcontainer:1.0.0
androidx.datastore:datastore-android,datastore-core-android,datastore-preferences-android:1.1.1
androidx.emoji2:emoji2:1.3.0
androidx.graphics:graphics-path:1.0.1
androidx.interpolator:interpolator:1.0.0
androidx.lifecycle:lifecycle-livedata-core,lifecycle-process,lifecycle-runtime-android,lifecycle-runtime-compose-android:{L}
androidx.lifecycle:lifecycle-runtime-ktx-android,lifecycle-viewmodel-android,lifecycle-viewmodel-ktx,lifecycle-viewmodel-savedstate:{L}
androidx.profileinstaller:profileinstaller:1.3.1
androidx.room:room-runtime-android:2.8.4
androidx.savedstate:savedstate,savedstate-ktx:1.2.1
androidx.sqlite:sqlite-android,sqlite-framework-android:2.6.2
androidx.startup:startup-runtime:1.1.1
androidx.tracing:tracing:1.0.0
androidx.versionedparcelable:versionedparcelable:1.1.1
test androidx.compose.ui:ui-test-android,ui-test-junit4-android:{C}
test androidx.test:annotation:1.0.1
test androidx.test:core,runner:1.5.0
test androidx.test:monitor:1.8.0
test androidx.test.espresso:espresso-core:3.5.0
test androidx.test.espresso:espresso-idling-resource:3.7.0
test androidx.test.ext:junit:1.1.5
test androidx.test.services:storage:1.4.2"""

if not os.path.isdir(os.path.join(t, "aar")):
    items = [("org.jetbrains.kotlin", "kotlin-compose-compiler-plugin-embeddable", sys.argv[1], "jar", "plugin")]
    for line in AARS.splitlines():
        test = line.startswith("test ")
        g, names, v = line.removeprefix("test ").split(":")
        items += [(g, a, v, "aar", "aar-test" if test else "aar") for a in names.split(",")]
    xml = "".join(f"<artifactItem><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version><type>{ty}</type>"
                  f"<outputDirectory>{t}/{o}</outputDirectory></artifactItem>" for g, a, v, ty, o in items)
    os.makedirs(os.path.join(t, "fetch"), exist_ok=True)
    open(os.path.join(t, "fetch/pom.xml"), "w").write(f"""<project><modelVersion>4.0.0</modelVersion><groupId>f</groupId>
<artifactId>f</artifactId><version>1</version><build><plugins><plugin><artifactId>maven-dependency-plugin</artifactId>
<version>3.8.1</version><executions><execution><phase>initialize</phase><goals><goal>copy</goal></goals><configuration>
<artifactItems>{xml}</artifactItems></configuration></execution></executions></plugin></plugins></build></project>""")
    subprocess.run(["mvn", "-B", "-q", "-ntp", "-f", os.path.join(t, "fetch/pom.xml"), "initialize"], check=True)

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
