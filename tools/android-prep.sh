#!/usr/bin/env bash
# Android build steps Maven cannot do by itself (run from maven-antrun-plugin, generate-sources).
#  1. extract every AAR that maven-dependency-plugin copied (classes.jar, libs/, res/, manifest, R.txt)
#  2. merge the AARs' classes into target/classes (main AARs) or target/test-classes (test-only AARs),
#     so kotlinc, javac and surefire/Robolectric all see them as ordinary classpath entries
#  3. generate R.java with Debian's aapt (v1) against framework-res.apk (API 29), for the app
#     package and, via --extra-packages, for every library package (library code needs its own R
#     classes at run time; AARs do not ship them)
#  4. write target/test-classes/com/android/tools/test_config.properties (what AGP writes for
#     unitTests.includeAndroidResources): Robolectric's binary-resources mode loads the aapt APK from it
#  5. write BuildConfig.java (AGP normally generates it) into target/generated-sources/buildconfig
# usage: android-prep.sh <basedir> <builddir> <aapt> <framework-res.apk> <app-package> [maps-api-key] [debug]
set -euo pipefail
BASE=$1; BUILD=$2; AAPT=$3; FRAMEWORK=$4; APP_PKG=$5; MAPS_KEY=${6:-}; DEBUG=${7:-true}

write_test_config() {
  local tc=$BUILD/test-classes/com/android/tools
  mkdir -p "$tc"
  local manifest=$BUILD/AndroidManifest.xml
  {
    echo "android_resource_apk=$BUILD/resources.ap_"
    echo "android_merged_manifest=$manifest"
    echo "android_custom_package=$APP_PKG"
  } > "$tc/test_config.properties"
}

# ---- BuildConfig (always rewritten: cheap, and its inputs are not part of the stamp) ----
BC=$BUILD/generated-sources/buildconfig/${APP_PKG//.//}
mkdir -p "$BC"
cat > "$BC/BuildConfig.java" <<JAVA
package $APP_PKG;

public final class BuildConfig {
  public static final boolean DEBUG = $DEBUG;
  public static final String APPLICATION_ID = "$APP_PKG";
  public static final String BUILD_TYPE = "${DEBUG/true/debug}";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "0.0.1";
  public static final String MAPS_API_KEY = "$MAPS_KEY";
}
JAVA
sed -i 's/BUILD_TYPE = "false"/BUILD_TYPE = "release"/' "$BC/BuildConfig.java"
AAR_FILES=$BUILD/aar-files
AARS=$BUILD/aars
RDIR=$BUILD/generated-sources/r
STAMP=$BUILD/android-prep.stamp
mkdir -p "$AARS" "$BUILD/classes" "$BUILD/test-classes" "$RDIR"

# skip when nothing changed (AAR set, app res, manifest)
sig=$( (echo "maps:$MAPS_KEY"; find "$AAR_FILES" -name '*.aar' -printf '%P %s\n' 2>/dev/null | sort; find "$BASE/src/main/res" "$BASE/src/main/AndroidManifest.xml" "$(dirname "$0")"/*.sh "$(dirname "$0")"/*.py -type f -printf "%p %s %T@\n" 2>/dev/null || true) | md5sum | cut -d' ' -f1)
if [[ -f $STAMP && $(cat "$STAMP") == "$sig" && -d $BUILD/classes/androidx ]]; then
  write_test_config
  echo "android-prep: up to date"; exit 0
fi

# start from scratch: stale AARs/classes from an older dependency set must not survive
rm -rf "$AARS" "$BUILD/classes" "$BUILD/test-classes"
mkdir -p "$AARS" "$BUILD/classes" "$BUILD/test-classes"

extract() { # $1 aar, $2 classes dest
  local aar=$1 dest=$2 name d
  name=$(basename "$aar" .aar); d=$AARS/$name
  rm -rf "$d"; mkdir -p "$d"
  unzip -q -o "$aar" 'classes.jar' 'libs/*' 'res/*' 'AndroidManifest.xml' 'R.txt' -d "$d" 2>/dev/null || true
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [[ -f $j ]] || continue
    unzip -q -o "$j" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/versions/*' 'module-info.class' -d "$dest" 2>/dev/null || true
  done
}

n=0
for aar in "$AAR_FILES"/main/*.aar; do [[ -f $aar ]] && { extract "$aar" "$BUILD/classes"; n=$((n+1)); }; done
for aar in "$AAR_FILES"/test/*.aar; do
  [[ -f $aar ]] || continue
  [[ -f $AAR_FILES/main/$(basename "$aar") ]] && continue
  extract "$aar" "$BUILD/test-classes"; n=$((n+1))
done
echo "android-prep: extracted $n AARs"

# ---- make library res digestible for aapt v1 + API-29 framework ----
FW_ATTRS=$BUILD/framework-attrs.txt
"$AAPT" dump resources "$FRAMEWORK" 2>/dev/null | grep -oE 'android:attr/[A-Za-z0-9_]+' | sed 's|android:attr/||' | sort -u > "$FW_ATTRS"
resdirs=()
for d in "$AARS"/*/res; do [[ -d $d ]] && resdirs+=("$d"); done
python3 "$(dirname "$0")/fix-res-aapt1.py" "$FW_ATTRS" "${resdirs[@]}"

# ---- manifest for aapt (Robolectric parses the copy compiled into resources.ap_): the app manifest
#      plus the <activity> entries of test-only AARs (ui-test-manifest's ComponentActivity) ----
MANIFEST=$BUILD/AndroidManifest.xml
test_aars=()
for aar in "$AAR_FILES"/test/*.aar; do
  [[ -f $aar && ! -f $AAR_FILES/main/$(basename "$aar") ]] && test_aars+=("$AARS/$(basename "$aar" .aar)")
done
python3 "$(dirname "$0")/merge-test-manifest.py" "$BASE/src/main/AndroidManifest.xml" "$APP_PKG" "$MANIFEST" "${test_aars[@]}"
# the Maps key meta-data takes the same build property as BuildConfig.MAPS_API_KEY
sed -i "s|\${MAPS_API_KEY}|$MAPS_KEY|" "$MANIFEST"

# ---- R.java with aapt ----
args=()
[[ -d $BASE/src/main/res ]] && args+=(-S "$BASE/src/main/res")
pkgs=()
for d in "$AARS"/*/; do
  d=${d%/}
  if [[ -d $d/res ]] && [[ -n $(ls -A "$d/res") ]]; then args+=(-S "$d/res"); fi
  if [[ -f $d/AndroidManifest.xml ]]; then
    p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    [[ -n $p && $p != "$APP_PKG" ]] && pkgs+=("$p")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
rm -rf "$RDIR"; mkdir -p "$RDIR"
set -x
"$AAPT" package -f -m --auto-add-overlay -J "$RDIR" -M "$MANIFEST" -I "$FRAMEWORK" \
  "${args[@]}" ${extra:+--extra-packages "$extra"} -F "$BUILD/resources.ap_"
set +x
# library R classes from the AARs' R.txt (aapt's copies lack the fields of attrs it could not link)
python3 "$(dirname "$0")/gen-lib-r.py" "$RDIR" "$APP_PKG" "$AARS"/*/
write_test_config
echo "$sig" > "$STAMP"
