#!/usr/bin/env bash
# Turns the AARs Maven copied into target/aars/{main,test} into something javac/kotlinc/Robolectric can use:
#   * classes.jar (+ libs/*.jar) of main AARs  -> target/classes       (compile + test class path)
#   * classes.jar (+ libs/*.jar) of test AARs  -> target/test-classes  (test class path only)
#   * aapt: R.java for the app package and for every AAR package       -> target/generated-sources/aapt
#   * aapt: resource apk (manifest + res + assets)                      -> target/android-resources.apk
#   * Robolectric build-system config                                   -> target/test-classes/com/android/tools/test_config.properties
# Usage: android-res.sh <basedir> <builddir> [manifest] [resdir] [assetsdir] [rPackage] [extraRPackages, ':'-separated]
set -euo pipefail

BASEDIR=${1:?basedir}
BUILD=${2:?builddir}
MANIFEST=${3:-$BASEDIR/src/main/AndroidManifest.xml}
RES=${4:-$BASEDIR/src/main/res}
ASSETS=${5:-$BASEDIR/src/main/assets}
RPACKAGE=${6:-}
OWN_EXTRA=${7:-}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}

# --- tools (Debian: aapt 1:10.0.0+r36, framework-res.apk = API 29) ---------------------------
if ! command -v aapt >/dev/null 2>&1 || [ ! -f "$FRAMEWORK_RES" ]; then
  if [ "$(id -u)" = 0 ] && command -v apt-get >/dev/null 2>&1; then
    echo "[android-res] installing aapt + android-framework-res with apt-get" >&2
    export DEBIAN_FRONTEND=noninteractive
    apt-get install -y -q aapt android-framework-res >&2 \
      || { apt-get update -q >&2 && apt-get install -y -q aapt android-framework-res >&2; }
  else
    echo "[android-res] need: apt-get install aapt android-framework-res" >&2; exit 1
  fi
fi

AARS=$BUILD/aars
X=$AARS/x                       # one folder per unpacked AAR
GEN=$BUILD/generated-sources/aapt
APK=$BUILD/android-resources.apk
CLASSES=$BUILD/classes
TCLASSES=$BUILD/test-classes
rm -rf "$X" "$GEN" "$APK"
mkdir -p "$X" "$GEN" "$CLASSES" "$TCLASSES/com/android/tools"

pkg_of() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -1; }

LIBRES=()
EXTRA=()
[ -n "$OWN_EXTRA" ] && IFS=: read -r -a EXTRA <<< "$OWN_EXTRA"
unpack() {   # $1 = aar, $2 = class output dir, $3 = main|test
  local aar=$1 out=$2 kind=$3 name d
  name=$(basename "$aar" .aar)
  d=$X/$name
  mkdir -p "$d"
  unzip -q -o "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    # keep META-INF: Kotlin libraries need their META-INF/*.kotlin_module there
    [ -f "$j" ] && unzip -qq -o "$j" -d "$out"
  done
  [ "$kind" = main ] || return 0            # test-only AARs (androidx.test:monitor ...): classes only
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt2-only shorthand <id name="x"/> (lifecycle >= 2.3, savedstate >= 1.1 ...) -> aapt1's <item type="id" .../>
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    LIBRES+=("$d/res")
  fi
  local p; p=$(pkg_of "$d/AndroidManifest.xml")
  [ -n "$p" ] && EXTRA+=("$p")
  return 0
}
shopt -s nullglob
for a in "$AARS"/main/*.aar; do unpack "$a" "$CLASSES" main; done
for a in "$AARS"/test/*.aar; do unpack "$a" "$TCLASSES" test; done

# --- aapt -----------------------------------------------------------------------------------
[ -f "$MANIFEST" ] || { echo "[android-res] no manifest at $MANIFEST" >&2; exit 1; }
APP_PKG=$(pkg_of "$MANIFEST")
R_PKG=${RPACKAGE:-$APP_PKG}
ARGS=(package -f -m --auto-add-overlay -M "$MANIFEST" -I "$FRAMEWORK_RES" -J "$GEN" -F "$APK")
[ "$R_PKG" != "$APP_PKG" ] && ARGS+=(--custom-package "$R_PKG")
[ -d "$RES" ] && ARGS+=(-S "$RES")
for r in "${LIBRES[@]}"; do ARGS+=(-S "$r"); done
[ -d "$ASSETS" ] && ARGS+=(-A "$ASSETS")
# R classes for every library package (their classes.jar reference e.g. androidx.appcompat.R)
EXTRA_UNIQ=$(printf '%s\n' "${EXTRA[@]}" | grep -v -x -F "$R_PKG" | sort -u | paste -sd: -)
[ -n "$EXTRA_UNIQ" ] && ARGS+=(--extra-packages "$EXTRA_UNIQ")
echo "[android-res] aapt ${ARGS[*]}" > "$BUILD/aapt-command.txt"
aapt "${ARGS[@]}"

# --- Robolectric: where the binary resources are (read by RobolectricTestRunner) ------------
cat > "$TCLASSES/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$APK
android_custom_package=$R_PKG
PROPS
echo "[android-res] R packages: $R_PKG ${EXTRA_UNIQ//:/ }  apk: $APK" >&2
