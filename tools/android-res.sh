#!/usr/bin/env bash
# Runs in Maven's generate-sources phase (maven-antrun-plugin), after maven-dependency-plugin
# copied every AAR to target/aar/{main,test}/NNN-group.artifact.aar.
#  0. each AAR is unzipped to target/aar/{main,test}/NNN-group.artifact/ (fresh every run)
#  1. AAR classes (classes.jar + libs/*.jar) -> target/classes (main) / target/test-classes (test),
#     so they are on the compile, kapt and test class paths without any system-scope dependency.
#  (and un-relocates the kotlin-parcelize-compiler jar for kotlin-maven-plugin, see tools/Unshade.java)
#  2. aapt (v1, Debian) over the app's res and every AAR's res (dependents first, --auto-add-overlay):
#     R.java for the app package and for every library package with resources, compiled with javac
#     straight into target/classes, and the resource APK target/resources.ap_ that Robolectric loads
#     (see src/test/resources/com/android/tools/test_config.properties).
#  3. view binding classes from res/layout (tools/ViewBindingGen.java) -> target/generated-sources/viewbinding
# usage: android-res.sh BASEDIR BUILD_DIR FRAMEWORK_RES_APK JAVA_HOME
set -euo pipefail
BASE=$1 BUILD=$2 FW=$3 JH=$4
AAR=$BUILD/aar
GEN=$BUILD/generated-sources/r
APK=$BUILD/resources.ap_

# every build starts from empty class directories: a stale Hilt "processedrootsentinel" or aggregated-deps class
# from an earlier build on kapt's class path makes Hilt skip generating the component (DaggerApp_HiltComponents_...)
rm -rf "$BUILD/classes" "$BUILD/test-classes" "$BUILD/kotlin-classes" "$BUILD/kotlin-test-classes"

for a in "$AAR"/*/*.aar; do
  rm -rf "${a%.aar}"; unzip -qo "$a" -d "${a%.aar}"
done

unpack_classes() { # $1 = aar group dir, $2 = destination
  mkdir -p "$2"
  local d j
  for d in "$1"/*/; do
    for j in "$d"classes.jar "$d"libs/*.jar; do
      [ -f "$j" ] || continue
      unzip -qqo "$j" -d "$2"
    done
  done
  rm -rf "$2/META-INF/MANIFEST.MF" "$2/module-info.class" "$2/META-INF/versions"
}
unpack_classes "$AAR/main" "$BUILD/classes"
[ -d "$AAR/test" ] && unpack_classes "$AAR/test" "$BUILD/test-classes"

# --- @Parcelize for kotlin-maven-plugin (plain kotlin-compiler): undo the jar's org.jetbrains.kotlin.com.intellij relocation
"$JH/bin/java" --add-exports java.base/jdk.internal.org.objectweb.asm=ALL-UNNAMED \
  --add-exports java.base/jdk.internal.org.objectweb.asm.commons=ALL-UNNAMED \
  "$BASE/tools/Unshade.java" "$BUILD/kotlin-plugins/kotlin-parcelize-compiler-embeddable.jar" "$BUILD/kotlin-plugins/parcelize.jar"

# --- aapt v1 knows no "navigation" resource type (aapt2 only): compile the app's res from a copy
# in which res/navigation*/X.xml is res/xml*/X.xml and "@navigation/" reads "@xml/"; R.navigation is
# added back to the app's R below as an alias of the same ids, so code keeps using R.navigation.X.
APPRES=$BUILD/app-res
rm -rf "$APPRES"; cp -r "$BASE/src/main/res" "$APPRES"
NAVS=()
for n in "$APPRES"/navigation*; do
  [ -d "$n" ] || continue
  x="$APPRES/xml${n#$APPRES/navigation}"; mkdir -p "$x"
  for f in "$n"/*.xml; do NAVS+=("$(basename "$f" .xml)"); mv "$f" "$x/"; done
  rmdir "$n"
done
if [ ${#NAVS[@]} -gt 0 ]; then
  grep -rlZ '@navigation/' "$APPRES" | xargs -0 -r sed -i 's|@navigation/|@xml/|g'
fi

# --- aapt v1 (framework API 29) vs. resources written for aapt2: see tools/AarResFix.java ----------------
"$JH/bin/java" "$BASE/tools/AarResFix.java" 29 "$APPRES" "$AAR"/main/*/res

RES=(-S "$APPRES")
PKGS=()
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$BASE/src/main/AndroidManifest.xml" | head -1)
for d in "$AAR"/main/*/; do
  if [ -d "${d}res" ] && [ -n "$(ls -A "${d}res")" ]; then RES+=(-S "${d}res"); fi
  if [ -s "${d}R.txt" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "${d}AndroidManifest.xml" | head -1)
    [ -n "$p" ] && [ "$p" != "$APP_PKG" ] && PKGS+=("$p")
  fi
done
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd:)

rm -rf "$GEN"; mkdir -p "$GEN"
aapt package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" "${RES[@]}" \
  -I "$FW" -J "$GEN" --extra-packages "$EXTRA" -F "$APK"

APP_R="$GEN/${APP_PKG//.//}/R.java"
if [ ${#NAVS[@]} -gt 0 ]; then
  { echo "    public static final class navigation {"
    for n in $(printf '%s\n' "${NAVS[@]}" | sort -u); do
      v=$(sed -n "/public static final class xml {/,/^    }/s/.* int $n=\(0x[0-9a-f]*\);/\1/p" "$APP_R")
      echo "        public static final int $n=$v;"
    done
    echo "    }"; } > "$BUILD/r-navigation.txt"
  # insert before the final closing brace of class R
  sed -i '$d' "$APP_R"; cat "$BUILD/r-navigation.txt" >> "$APP_R"; echo "}" >> "$APP_R"
fi

# --- view binding classes from the app's layouts (tools/ViewBindingGen.java), compiled with the sources
"$JH/bin/java" "$BASE/tools/ViewBindingGen.java" "$BASE/src/main/res/layout" "$BUILD/generated-sources/viewbinding" \
  "$BASE/src/main/java" "$APP_PKG"

find "$GEN" -name R.java > "$BUILD/r-sources.txt"
"$JH/bin/javac" -nowarn -encoding UTF-8 --release 17 -d "$BUILD/classes" @"$BUILD/r-sources.txt"
echo "android-res: $(grep -c . "$BUILD/r-sources.txt") R classes, resource APK $APK"
