#!/bin/sh
# Run by Maven (exec-maven-plugin, phase generate-sources) in the project dir, after
# maven-dependency-plugin listed the resolved AARs in target/aars-main.txt and target/aars-all.txt.
#  1. unpacks each AAR's classes.jar (+ libs/*.jar) into target/classes (test-only AARs into
#     target/test-classes): Maven puts no AAR on a class path, but it does put those two dirs;
#  2. compiles src/main/res + every AAR's res/ with Debian's aapt into ONE table, target/app.ap_,
#     the app's ids pinned to those in its hand-written R.java (turned into a public.xml);
#  3. writes R.java for every AAR package that has resources (target/generated-sources/r);
#  4. points Robolectric at that table and at the app manifest plus the <activity> entries of
#     test-scope AARs (com/android/tools/test_config.properties); no other manifest merging.
# Needs Debian packages: aapt android-framework-res unzip
set -eu
FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f $FW ] || { echo "android-prep: run apt-get install aapt android-framework-res unzip" >&2; exit 1; }
T=target; X=$T/aar-x; GEN=$T/generated-sources/r
rm -rf "$X" "$GEN" "$T/app.ap_" "$T/classes" "$T/test-classes"   # nothing stale from older AARs
mkdir -p "$X" "$GEN" "$T/classes/META-INF" "$T/test-classes/META-INF"; : > "$X/test-activities.xml"

# unjar JAR OUTDIR NAME: `unzip -o`, but each jar's META-INF/*.kotlin_module is kept under its own
# name (same-named module files would overwrite each other and hide top-level Kotlin functions).
unjar() {
  unzip -qqo "$1" -d "$2" -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ]   # 11: only META-INF inside
  for m in $(unzip -Z1 "$1" 'META-INF/*.kotlin_module' 2>/dev/null); do
    unzip -p "$1" "$m" > "$2/META-INF/$3-${m#META-INF/}"
  done
}

# The app's sources, less the files not yet in the build (build-skip.txt: one path a line)
rm -rf $T/app-src; mkdir -p $T/app-src; cp -r src/main/java/. $T/app-src/
grep -v '^#' build-skip.txt | while read -r f; do [ -n "$f" ] && rm -f "$T/app-src/${f#src/main/java/}"; done

RES=""; PKGS=""; i=0
for aar in $(tr ':' ' ' < $T/aars-all.txt); do
  i=$((i+1)); name=$i-$(basename "$aar" .aar); d=$X/$name
  case ":$(cat $T/aars-main.txt):" in *":$aar:"*) out=$T/classes ;; *) out=$T/test-classes ;; esac
  unzip -qo "$aar" -d "$d"
  # test AARs' activities (ui-test-manifest's ComponentActivity for createComposeRule(), androidx.test's)
  [ $out = $T/test-classes ] && awk '/<activity([ >]|$)/ {a=1; body=0}
    a { print; if (!body) { if ($0 ~ /\/>[ \t]*$/) a=0; else if ($0 ~ />[ \t]*$/) body=1 } else if ($0 ~ /<\/activity>/) a=0 }' \
    "$d/AndroidManifest.xml" >> "$X/test-activities.xml"
  [ -f "$d/classes.jar" ] && unjar "$d/classes.jar" "$out" "$name"
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unjar "$j" "$out" "$name-$(basename "$j" .jar)"; done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt 1 knows no <id name=".."/> shorthand (aapt2 does)
    sed -i 's|<id name="\([^"]*\)"[ ]*/>|<item type="id" name="\1"/>|g' "$d"/res/values*/*.xml 2>/dev/null || true
    RES="$RES -S $d/res"
  fi
  [ -s "$d/R.txt" ] && PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
done

# aapt 10 links against the API 29 framework-res.apk: delete lines that name newer android: attrs
# (androidx.core's <attr name="android:lStar"/>, API 31)
aapt dump resources "$FW" | sed -n 's/.* android:attr\/\([A-Za-z0-9_]*\):.*/\1/p' | sort -u > "$X/fw-attrs"
for a in $(grep -rhoE 'name="android:[A-Za-z0-9_]+"' $X/*/res | sed 's/.*android:\(.*\)"/\1/' | sort -u | comm -23 - "$X/fw-attrs"); do
  echo "android-prep: dropping android:$a (unknown to aapt's framework-res)"
  grep -rl "name=\"android:$a\"" $X/*/res | xargs sed -i "/name=\"android:$a\"/d"
done

# The app's R.java is hand-written with fixed ids: give aapt a public.xml with exactly those ids.
# (Java names have '_' where style names have '.', so style names get '.' back.)
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -1)
APP_R=src/main/java/$(echo "$APP_PKG" | tr . /)/R.java
cp -r src/main/res "$X/app-res"; mkdir -p "$X/app-res/values"
{ echo '<resources>'
  awk '/static final class/ {t=$5} /public static int/ {gsub(/[=;]/, " "); print t, $4, $5}' "$APP_R" |
  while read -r t n v; do
    [ "$t" = style ] && n=$(echo "$n" | tr _ .)
    printf '  <public type="%s" name="%s" id="0x%08x"/>\n' "$t" "$n" "$v"
  done
  echo '</resources>'; } > "$X/app-res/values/public.xml"

# Robolectric's package manager reads the manifest compiled into the table: give aapt the app's
# manifest plus the test AARs' activities.
M=$X/test-manifest/AndroidManifest.xml; mkdir -p "${M%/*}"
awk -v f="$X/test-activities.xml" '/<\/application>/ { while ((getline l < f) > 0) print l } { print }' \
  src/main/AndroidManifest.xml > "$M"
for a in $(grep -oE 'android:[A-Za-z0-9_]+=' "$M" | sed 's/android:\(.*\)=/\1/' | sort -u | comm -23 - "$X/fw-attrs"); do
  echo "android-prep: dropping android:$a from the manifest (unknown to aapt's framework-res)"
  sed -i "s/android:$a=\"[^\"]*\"//" "$M"
done

# One resource table for app + libraries (Robolectric loads exactly one); R classes for the libraries.
aapt package -f --auto-add-overlay -I "$FW" -M "$M" \
  -S "$X/app-res" $RES -F "$T/app.ap_" -m -J "$GEN" --extra-packages "${PKGS#:}"
rm -f "$GEN/${APP_R#src/main/java/}"   # the app keeps its hand-written R.java

mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=$PWD/$T/app.ap_
android_merged_manifest=$PWD/$M
android_custom_package=$APP_PKG
EOF
