#!/usr/bin/env bash
# Called by the Maven build (exec-maven-plugin, phase generate-sources) after maven-dependency-plugin
# copied the AARs to $BUILD_DIR/aar/main (compile+runtime) and $BUILD_DIR/aar/test (test-only).
# Needs `unzip` and Debian's `aapt` and `android-framework-res`
# (apt-get install -y unzip aapt android-framework-res).
#
#  0. unzips each AAR (classes.jar, libs/*.jar, res/, AndroidManifest.xml) to aar/<scope>/<name>/
#     and the classes of its jars into $CLASSES (main) or $TEST_CLASSES (test-only),
#  1. links the app's res/ with every AAR's res/ into $BUILD_DIR/resources.ap_ (what Robolectric
#     loads as the app's resources, with the compiled AndroidManifest.xml inside),
#  2. writes R.java for every library package into $BUILD_DIR/generated-sources/aapt-r
#     (one aapt run, --extra-packages), but NOT the app's own R.java: the project ships its own
#     with fixed ids; res/values/public.xml makes aapt assign those same ids, and this script
#     fails the build if any id of the shipped R.java differs from what aapt assigned,
#  3. writes com/android/tools/test_config.properties into the test classes for Robolectric.
set -euo pipefail

: "${BASEDIR:?}" "${BUILD_DIR:?}" "${APP_PACKAGE:?}" "${CLASSES:?}" "${TEST_CLASSES:?}"
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST=${MANIFEST:-$BASEDIR/src/main/AndroidManifest.xml}
APP_RES=${APP_RES:-$BASEDIR/src/main/res}
SHIPPED_R=${SHIPPED_R:-$BASEDIR/src/main/java/${APP_PACKAGE//.//}/R.java}

command -v unzip >/dev/null || { echo "unzip not found: apt-get install -y unzip" >&2; exit 1; }
command -v aapt >/dev/null || { echo "aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES not found: apt-get install -y android-framework-res" >&2; exit 1; }

# --- 0. AAR classes onto the class paths
for scope in main test; do
  dest=$CLASSES; [ "$scope" = test ] && dest=$TEST_CLASSES
  mkdir -p "$dest" "$BUILD_DIR/aar/$scope"
  for aar in "$BUILD_DIR/aar/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    dir=${aar%.aar}
    if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
      rm -rf "$dir"; mkdir -p "$dir"
      unzip -q -o "$aar" 'classes.jar' 'libs/*.jar' 'res/*' 'AndroidManifest.xml' -d "$dir" 2>/dev/null || [ $? -eq 11 ]
    fi
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -e "$jar" ] || continue
      unzip -q -o "$jar" -x 'META-INF/*.kotlin_module' -d "$dest" 2>/dev/null || [ $? -eq 11 ]
      unzip -Z1 "$jar" | { grep -E '^META-INF/(services/.|.*\.kotlin_module$)' || true; } | while IFS= read -r f; do
        case "$f" in
          # several jars may name the same service file: concatenate them
          META-INF/services/*) { unzip -p "$jar" "$f"; echo; } >> "$dest/$f.merged" ;;
          # JetBrains' compose-multiplatform wrappers ship a <module>.kotlin_module of the same
          # name as the AndroidX library they stand for: keep both, under names of their own
          # (kotlinc reads every META-INF/*.kotlin_module, whatever its name)
          *) unzip -p "$jar" "$f" > "$dest/META-INF/$(basename "$dir")-$(basename "$f")" ;;
        esac
      done
    done
  done
  rm -f "$dest/META-INF/MANIFEST.MF"
  if [ -d "$dest/META-INF/services" ]; then
    find "$dest/META-INF/services" -name '*.merged' | while IFS= read -r t; do mv "$t" "${t%.merged}"; done
  fi
done

API29=0; case "$FRAMEWORK_RES" in */framework-res.apk) API29=1;; esac

gen=$BUILD_DIR/generated-sources/aapt-r
work=$BUILD_DIR/aapt
rm -rf "$gen" "$work"
mkdir -p "$gen" "$work/res-fixed"

# The res of each AAR, first the main ones then the test-only ones. aapt1 gives precedence
# to the first -S that defines a resource (the app's res comes first).
res_args=(-S "$APP_RES")
pkgs=()
while IFS= read -r manifest; do
  dir=$(dirname "$manifest")
  pkg=$(sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$manifest" | head -n1)
  if [ -n "$pkg" ] && [ "$pkg" != "$APP_PACKAGE" ]; then pkgs+=("$pkg"); fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res="$dir/res"
    # aapt1 (Android 10) does not read everything aapt2 does. Patch a copy:
    #  - <id name="x"/> is aapt2 syntax: aapt1 wants <item type="id" name="x"/>
    #  - only when linking against Debian's framework-res.apk (API 29): drop android:lStar
    #    (API 31), which androidx.core declares in <declare-styleable name="ColorStateListItem">
    #  - only when linking against Debian's framework-res.apk (API 29): also drop the res/*-v30+
    #    folders (material3's values-v31 names @android:color/system_neutral1_* etc.)
    pattern='<id '; [ "$API29" = 1 ] && pattern='android:lStar|<id '
    if grep -rqsE "$pattern" "$res"/values* || { [ "$API29" = 1 ] && ls -d "$res"/*-v[3-9][0-9]* >/dev/null 2>&1; }; then
      fixed="$work/res-fixed/$(basename "$dir")"
      cp -r "$res" "$fixed"
      grep -rlsE "$pattern" "$fixed"/values* | xargs -r sed -i -E \
        -e "$([ "$API29" = 1 ] && echo '/<attr name="android:lStar"/d' || echo '')" \
        -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' || true
      if [ "$API29" = 1 ]; then rm -rf "$fixed"/*-v[3-9][0-9]*; fi
      res="$fixed"
    fi
    res_args+=(-S "$res")
  fi
done < <(find "$BUILD_DIR/aar/main" "$BUILD_DIR/aar/test" -mindepth 2 -maxdepth 2 -name AndroidManifest.xml | sort)

extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
echo "aapt: ${#res_args[@]} -S args, $(printf '%s\n' "${pkgs[@]}" | sort -u | wc -l) library packages"

aapt package -f -m --auto-add-overlay \
  -M "$MANIFEST" \
  "${res_args[@]}" \
  -I "$FRAMEWORK_RES" \
  -A "$BASEDIR/src/main/assets" \
  --extra-packages "$extra" \
  -J "$gen" \
  -F "$BUILD_DIR/resources.ap_"

# The app's R.java: keep it out of the compile (the project ships its own), but check it.
app_r="$gen/${APP_PACKAGE//.//}/R.java"
mv "$app_r" "$work/R.app.java"
if [ -f "$SHIPPED_R" ]; then
  ids() { # "type.name=0x7f......" for every id in an R.java (hex or decimal, final or not)
    awk '/class [A-Za-z_]+ *\{/ { match($0, /class [A-Za-z_]+/); t = substr($0, RSTART + 6, RLENGTH - 6) }
         /static (final )?int [A-Za-z0-9_]+ *= *[0-9]/ { l = $0; sub(/.*static (final )?int /, "", l); gsub(/[ ;]/, "", l)
           split(l, kv, "="); v = kv[2]; if (v !~ /^0x/) v = sprintf("0x%08x", v + 0); print t "." kv[1] "=" tolower(v) }' "$1" | sort
  }
  missing=$(comm -23 <(ids "$SHIPPED_R") <(ids "$work/R.app.java"))
  if [ -n "$missing" ]; then
    echo "ERROR: ids in $SHIPPED_R that aapt did not assign (declare them in res/values/public.xml):" >&2
    echo "$missing" >&2
    exit 1
  fi
  echo "aapt: all $(ids "$SHIPPED_R" | wc -l) ids of the shipped R.java match"
fi

mkdir -p "$TEST_CLASSES/com/android/tools"
cat > "$TEST_CLASSES/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$MANIFEST
android_resource_apk=$BUILD_DIR/resources.ap_
android_custom_package=$APP_PACKAGE
EOF
