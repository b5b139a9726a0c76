#!/usr/bin/env bash
# Called by the pom (antrun, phase initialize) after maven-dependency-plugin copied every AAR into target/aar-files/; unpacks them into target/aars/<name>/.
# Merges the app's res/ with the AARs' res/ through aapt1, writes target/app.ap_ (what Robolectric loads)
# and R.java for every library package into target/generated-sources/aapt. The app's own R.java stays the committed one:
# its ids are pinned with a public.xml generated from it, then checked against what aapt assigned.
set -euo pipefail
PKG="$1"
T=target
FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$FW" ] || { echo "build-android.sh: needs Debian's aapt and android-framework-res (apt-get install aapt android-framework-res)" >&2; exit 1; }
COMMITTED_R="src/main/java/${PKG//.//}/R.java"

rm -rf "$T/app-res" "$T/aar-res" "$T/aars" "$T/generated-sources/aapt" "$T/staged-src" "$T/kotlin-classes" "$T/classes/${PKG//.//}"
# staging: the sources that compile, i.e. src/main/java and stubs/src/main/java less the files on build-exclude.txt
mkdir -p "$T/staged-src"
cp -r src/main/java/. stubs/src/main/java/. "$T/staged-src/" 2>/dev/null || cp -r src/main/java/. "$T/staged-src/"
if [ -f build-exclude.txt ]; then
  sed -e 's/#.*//' -e '/^\s*$/d' build-exclude.txt | while read -r f; do
    rm -f "$T/staged-src/${f#src/main/java/}" "$T/staged-src/${f#stubs/src/main/java/}"; done
fi
# unpack the AARs that maven-dependency-plugin copied; their classes.jar (and libs/*.jar) go into target/classes,
# which kapt, kotlinc, javac and surefire all have on their class path
java tools/RTool.java unaar "$T/aar-files" "$T/aars" "$T/classes"
mkdir -p "$T/aar-res" "$T/generated-sources/aapt"

# app resources + public.xml that pins the committed ids
mkdir -p "$T/app-res/values" && cp -r src/main/res/. "$T/app-res/"
java tools/RTool.java public "$COMMITTED_R" src/main/res "$T/app-res/values/public.xml"

# library resources, in target/aars/ name order
S_ARGS=()
PKGS=()
for d in "$T"/aars/*/; do
  name=$(basename "$d")
  lp=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  has_res=0
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then has_res=1; fi
  if [ $has_res = 1 ]; then
    cp -r "$d/res" "$T/aar-res/$name"
    # aapt1 only knows the API 29 framework: drop resource configs for API 30+ (e.g. core-splashscreen's values-v31)
    find "$T/aar-res/$name" -mindepth 1 -maxdepth 1 -type d -regextype posix-extended -regex '.*-v(3[0-9]|[4-9][0-9])(-.*)?' -print -exec rm -rf {} + | sed 's/^/build-android.sh: dropped /'
    # aapt2-era syntax that aapt1 rejects: <id name=".."/> shorthand, and format= on a reference to an android: attr
    find "$T/aar-res/$name" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"#<item type="id" name="\1"#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
      -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' {} +
    S_ARGS+=(-S "$T/aar-res/$name")
  fi
  if [ -n "$lp" ] && { [ $has_res = 1 ] || [ -s "$d/R.txt" ]; }; then PKGS+=("$lp"); fi
done
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | grep -vx "$PKG" | paste -sd: -)

aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  -I "$FW" \
  -A src/main/assets \
  -S "$T/app-res" "${S_ARGS[@]}" \
  --extra-packages "$EXTRA" \
  -J "$T/generated-sources/aapt" \
  -F "$T/app.ap_"

# the app package's R.java: verify against the committed one, then drop it (the committed one is compiled)
GEN_R="$T/generated-sources/aapt/${PKG//.//}/R.java"
java tools/RTool.java verify "$COMMITTED_R" "$GEN_R"
mv "$GEN_R" "$T/app-R.java.generated"
echo "build-android.sh: $(ls -d "$T"/aar-res/* 2>/dev/null | wc -l) AAR res dirs merged, $(echo "$EXTRA" | tr ':' '\n' | wc -l) library R classes"
