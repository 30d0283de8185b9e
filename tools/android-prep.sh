#!/usr/bin/env bash
# Android build steps without Gradle / Android SDK (run by Maven in generate-sources).
# usage: android-prep.sh BASEDIR ANDROID_ALL_JAR
#  - unpacks target/aar-files/*.aar to target/aars/, their classes.jar + libs/*.jar into target/classes
#  - compiles res/ of every unpacked AAR (target/aars/*) and of the app with aapt2
#  - links them into ONE resource table against the API-29 framework-res.apk plus a
#    tiny generated "android" overlay that declares the public framework resources added
#    after API 29 (android:attr/lStar, @android:color/system_*, ...) at their real ids
#  - writes R.java for the app package and every library package (same ids),
#    target/res/resources.apk (with assets) and Robolectric's test_config.properties
set -euo pipefail
BASE=${1:?basedir}; ANDROID_ALL=${2:?android-all jar}
FW=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
T=$BASE/target/res; AARS=$BASE/target/aars
APP_PKG=${APP_PKG:-io.prirolor.dynamic}
# committed R classes (one resource table): their ids are pinned with --stable-ids
COMMITTED_RS=(io/prirolor/dynamic/R.java photos/eyeq/dynamic/R.java photos/eyeq/xcrop/R.java)
MANIFEST=$BASE/src/main/AndroidManifest.xml
command -v aapt2 >/dev/null || { echo "aapt2 missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
# -1. the compiled sources: src/main/java less the committed Hilt output, which kapt generates anew
rm -rf "$BASE/target/main-java"; mkdir -p "$BASE/target"; cp -rs "$BASE/src/main/java" "$BASE/target/main-java"
find "$BASE/target/main-java" \( -name '*_Factory.java' -o -name 'AppModule_Provide*Factory.java' -o -name '*_HiltModules*.java' \
  -o -name '*_GeneratedInjector.java' -o -name '*_MembersInjector.java' \) -delete
# 0. unpack AARs copied by maven-dependency-plugin. Their classes.jar + libs/*.jar go to
#    target/aar-classes (kotlinc/kapt get it via -classpath: the Kotlin plugin drops target/classes,
#    and must not see stale app classes there, or Hilt skips its root) and are copied into
#    target/classes (javac, surefire, runtime).
rm -rf "$AARS" "$BASE/target/aar-classes"; mkdir -p "$AARS" "$BASE/target/aar-classes" "$BASE/target/classes"
for f in "$BASE"/target/aar-files/*.aar; do
  d="$AARS/$(basename "$f" .aar)"; mkdir -p "$d"; unzip -q -o "$f" -d "$d"
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    # keep META-INF/*.kotlin_module: kotlinc needs them to find top-level functions; 11 = nothing left to extract
    if [ -f "$j" ]; then unzip -q -o "$j" -x 'META-INF/*.MF' 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' -d "$BASE/target/aar-classes" || [ $? -eq 11 ]; fi
  done
done
cp -r "$BASE/target/aar-classes/." "$BASE/target/classes/"
# aapt2 2.19 predates <macro> (material >= 1.7 uses it): expand @macro/x inline, drop the definitions
python3 - "$AARS" <<'PY'
import glob, os, re, sys
for res in glob.glob(os.path.join(sys.argv[1], "*", "res")):
    files = glob.glob(os.path.join(res, "*", "*.xml"))
    macros = {}
    for f in files:
        txt = open(f, encoding="utf-8").read()
        if "<macro" in txt:
            for n, v in re.findall(r'<macro name="([^"]+)">(.*?)</macro>', txt, re.S):
                macros[n] = v.strip()
            open(f, "w", encoding="utf-8").write(re.sub(r'\s*<macro name="[^"]+">.*?</macro>', "", txt, flags=re.S))
    if not macros:
        continue
    sub = lambda t: re.sub(r"@macro/([A-Za-z0-9_.]+)", lambda m: macros[m.group(1)], t)
    for _ in range(5):
        macros = {k: sub(v) for k, v in macros.items()}
    for f in files:
        txt = open(f, encoding="utf-8").read()
        if "@macro/" in txt:
            open(f, "w", encoding="utf-8").write(sub(txt))
PY
rm -rf "$T"; mkdir -p "$T/compiled" "$T/ext/res/values" "$BASE/target/generated-sources/r" \
  "$BASE/target/generated-test-resources/com/android/tools"

# 1. "android" extension package: public ids of android-all (API 35) that API-29 framework-res lacks.
aapt2 dump resources "$FW" | awk '/^ *resource 0x01/ {print $3}' | sort -u > "$T/fw29.txt"
python3 - "$ANDROID_ALL" "$T/fw29.txt" "$T/ext/res/values/public.xml" <<'PY'
import subprocess, sys, re
jar, fw29, out = sys.argv[1:]
have = set(open(fw29).read().split())
# R field name == resource name except styles (dots->underscores): styles are skipped
kinds = {"attr": '<attr name="{n}"/>', "color": '<color name="{n}">#00000000</color>',
         "dimen": '<dimen name="{n}">0dp</dimen>', "string": '<string name="{n}"></string>',
         "id": '<item type="id" name="{n}"/>', "integer": '<integer name="{n}">0</integer>',
         "bool": '<bool name="{n}">false</bool>', "drawable": '<drawable name="{n}">#00000000</drawable>'}
lines = []
for k, tmpl in kinds.items():
    txt = subprocess.run(["javap", "-cp", jar, "-constants", f"android.R${k}"], capture_output=True, text=True).stdout
    for n, v in re.findall(r"public static final int (\w+) = (-?\d+);", txt):
        if f"{k}/{n}" in have:
            continue
        lines.append(tmpl.format(n=n))
        lines.append(f'<public type="{k}" name="{n}" id="0x{int(v) & 0xffffffff:08x}"/>')
open(out, "w").write("<resources>\n" + "\n".join(lines) + "\n</resources>\n")
PY
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$T/ext/AndroidManifest.xml"
aapt2 compile -o "$T/ext" "$T/ext/res/values/public.xml"
aapt2 link -o "$T/android-ext.apk" --manifest "$T/ext/AndroidManifest.xml" "$T/ext/values_public.arsc.flat"

# 2. compile library resources (in dependency-plugin order) and the app's
OVERLAYS=(); LIBR=()
for d in "$AARS"/*/; do
  [ -f "$d/AndroidManifest.xml" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  # every library whose R.txt names symbols gets its own R class (its code uses pkg.R.*)
  if [ -n "$pkg" ] && [ "$pkg" != "$APP_PKG" ] && [ -s "$d/R.txt" ]; then LIBR+=("$pkg=$d/R.txt"); fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    name=$(basename "$d")
    # values-v31+ etc. compile fine; nothing is dropped
    aapt2 compile --dir "$d/res" -o "$T/compiled/$name.zip"
    OVERLAYS+=(-R "$T/compiled/$name.zip")
  fi
done
aapt2 compile --dir "$BASE/src/main/res" -o "$T/compiled/app.zip"
OVERLAYS+=(-R "$T/compiled/app.zip")

# 3. link everything into one table
LINK=(aapt2 link --manifest "$MANIFEST" -I "$FW" -I "$T/android-ext.apk" --auto-add-overlay "${OVERLAYS[@]}"
      --min-sdk-version 21 --target-sdk-version 35)
# keep the committed R.java files valid. Pass 1 only learns the real names (R fields have '_'
# where styles have '.'); pass 2 links with those ids pinned (--stable-ids).
"${LINK[@]}" -o "$T/pass1.apk" --emit-ids "$T/ids-pass1.txt"
for r in "${COMMITTED_RS[@]}"; do
  python3 "$BASE/tools/r-stable-ids.py" make "$BASE/src/main/java/$r" "$APP_PKG" "$T/ids-pass1.txt"
done | sort -u > "$T/stable-ids.txt"
STABLE=(--stable-ids "$T/stable-ids.txt")
ASSETS=(); [ -d "$BASE/src/main/assets" ] && ASSETS=(-A "$BASE/src/main/assets")
"${LINK[@]}" -o "$T/resources.apk" "${ASSETS[@]}" --no-compress "${STABLE[@]}" \
  --java "$T/r-java" --non-final-ids \
  --output-text-symbols "$T/R.txt" --emit-ids "$T/ids.txt"
# (assets stored uncompressed: the models are opened with openFd)
# library R classes: only each library's own symbols (from its R.txt), ids from this table
python3 "$BASE/tools/gen-lib-r.py" "$T/R.txt" "$T/r-java" "${LIBR[@]}"
cp -r "$T/r-java/." "$BASE/target/generated-sources/r/"
rm "$BASE/target/generated-sources/r/${APP_PKG//.//}/R.java"   # the committed ones are compiled instead
for r in "${COMMITTED_RS[@]}"; do python3 "$BASE/tools/r-stable-ids.py" check "$BASE/src/main/java/$r" "$T/R.txt"; done

# 4. Robolectric (binary resources) reads this from the test class path
cat > "$BASE/target/generated-test-resources/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$MANIFEST
android_resource_apk=$T/resources.apk
android_custom_package=$APP_PKG
EOF
echo "android-prep: linked $(( ${#OVERLAYS[@]} / 2 )) res sets into $T/resources.apk"
