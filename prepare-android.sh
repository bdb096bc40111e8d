#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin:copy left in target/aar, puts their classes into
# target/classes (so that kotlinc, javac and the tests see them), and runs Debian's aapt over the
# app's resources and every AAR's resources: R.java for the app and for each library package, and
# target/res/resources.ap_ with Robolectric's test_config.properties pointing at it.
# It also copies src/main/java into target/src-main, the tree that kotlinc and javac compile, leaving out
# each file that excluded-sources.txt names (paths under src/main/java; '#' starts a comment): the
# second copies of classes that stand twice, and the files that don't compile yet.
set -euo pipefail
cd "$(dirname "$0")"
rm -rf target/src-main target/classes && mkdir -p target && cp -r src/main/java target/src-main
sed 's/#.*//' excluded-sources.txt | while read -r f; do [ -z "$f" ] || rm -f "target/src-main/$f"; done
mkdir -p target/classes target/generated-sources/r target/res target/test-classes/com/android/tools
S=() P=()
for f in target/aar/*.aar; do
  d=${f%.aar}
  [ -d "$d" ] || unzip -qo "$f" -d "$d"
  (cd target/classes && unzip -qo "../../$d/classes.jar" -x 'META-INF/*' >/dev/null)
  # Kotlin finds a library's top-level functions (core-ktx bundleOf ...) through its .kotlin_module.
  (cd target/classes && unzip -qo "../../$d/classes.jar" 'META-INF/*.kotlin_module' >/dev/null 2>&1 || true)
  [ -d "$d/res" ] && S+=(-S "$d/res")
  P+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
A=(); [ -d src/main/assets ] && A=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -J target/generated-sources/r -M src/main/AndroidManifest.xml \
  -S src/main/res "${S[@]}" "${A[@]}" --extra-packages "$(IFS=:; echo "${P[*]}")" \
  -I /usr/share/android-framework-res/framework-res.apk -F target/res/resources.ap_
# The stand-in of the SDK's native audio library (stubs/voicelayer), built for this machine; the tests load it
# from target/native (surefire's java.library.path).
JH=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
mkdir -p target/native
gcc -shared -fPIC -O2 -I"$JH/include" -I"$JH/include/linux" stubs/voicelayer/voicelayersdk.c -o target/native/libvoicelayersdk.so
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$PWD/target/res/resources.ap_" \
  "$PWD/src/main/AndroidManifest.xml" > target/test-classes/com/android/tools/test_config.properties
