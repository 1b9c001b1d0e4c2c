#!/usr/bin/env bash
# Runs in generate-sources (via exec-maven-plugin):
#  1. stages src/main/java, less the sources the pom leaves out, into target/main-src
#  2. unzips every AAR listed in target/aar-classpath.txt (written by dependency:build-classpath)
#     and extracts its classes.jar (+ libs/*.jar) into target/classes, so javac/kotlinc/surefire see them
#  3. runs Debian's aapt over app res + every AAR res -> R.java (app + each library package) and a resource apk
set -euo pipefail
BASE=$1            # ${project.basedir}
OUT=$2             # ${project.build.directory}
EXCLUDED=${3:-}    # ${excluded.sources}
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null || { echo "aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK not found: apt-get install -y android-framework-res" >&2; exit 1; }

SRC=$OUT/main-src
rm -rf "$SRC"; mkdir -p "$SRC"; cp -r "$BASE/src/main/java/." "$SRC/"
for f in $EXCLUDED; do rm -f "$SRC/$f"; done

AARDIR=$OUT/aars; RDIR=$OUT/generated-sources/r
rm -rf "$AARDIR" "$RDIR"; mkdir -p "$AARDIR" "$RDIR" "$OUT/classes"
res_args=(-S "$BASE/src/main/res")
pkgs=()
IFS=: read -r -a aars < "$OUT/aar-classpath.txt" || true
for aar in "${aars[@]}"; do
  [ -n "$aar" ] || continue
  name=$(basename "$aar" .aar)
  d=$AARDIR/$name
  unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$OUT/classes"
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$OUT/classes"; done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # AARs are built by aapt2; make their values XML digestible for aapt v1:
    #  <id name="x"/>                     -> <item type="id" name="x"/>
    #  <attr format="f" name="android:a"/> -> <attr name="android:a"/>  (no re-definition of framework attrs)
    find "$d/res" -path '*/values*' -name '*.xml' -exec perl -pi -e \
      's#<id name="([^"]*)"\s*/>#<item type="id" name="$1"/>#g; s#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="$1"#g; s#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="$1"#g' {} +
    #  ="@id/x" in layouts etc. -> ="@+id/x"  (aapt v1 does not resolve forward id references)
    find "$d/res" -name '*.xml' ! -path '*/values*' -exec perl -pi -e 's#="\@id/#="\@+id/#g' {} +
    res_args+=(-S "$d/res")
    pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    pkgs+=("$pkg")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
assets=(); [ -d "$BASE/src/main/assets" ] && assets=(-A "$BASE/src/main/assets")
aapt package -f -m --auto-add-overlay --no-crunch \
  -M "$BASE/src/main/AndroidManifest.xml" -I "$FRAMEWORK" \
  "${res_args[@]}" "${assets[@]}" \
  --extra-packages "$extra" \
  -J "$RDIR" -F "$OUT/app-resources.ap_"
