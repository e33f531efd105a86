#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs' classes, links the app's and the
# libraries' resources with Debian's aapt, writes the library R classes and Robolectric's
# test_config.properties. $1 is the local Maven repository.
set -e
T=target; RES=; PKGS=
mkdir -p $T/aar $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/android/res/values
for f in $T/aars/*.aar $T/test-aars/*.aar; do
  d=$T/aar/$(basename $f .aar); unzip -qo $f -d $d
  case $f in */test-aars/*) unzip -qo $d/classes.jar -d $T/test-classes; continue;; esac
  unzip -qo $d/classes.jar -d $T/classes
  [ -d $d/res ] || continue
  # aapt reads <item type="id"/>, not <id/>
  grep -rl '<id name=' $d/res | xargs -r sed -i 's#<id name=\("[^"]*"\)/>#<item type="id" name=\1/>#g'
  RES="$RES -S $d/res"; PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
done
# Debian's framework-res is API 29: a package "android" with the newer attrs that the
# manifest and core-splashscreen use, at their ids in android-all.
J=$1/org/robolectric/android-all/15-robolectric-14663667-2/android-all-15-robolectric-14663667-2.jar
echo '<manifest package="android"/>' > $T/android/AndroidManifest.xml
ATTRS=$(javap -cp $J -constants 'android.R$attr')
{ echo '<resources>'
  for a in dataExtractionRules windowSplashScreenAnimatedIcon windowSplashScreenAnimationDuration \
    windowSplashScreenBackground windowSplashScreenIconBackgroundColor; do
    id=$(echo "$ATTRS" | sed -n "s/.* $a = \([0-9]*\);/\1/p")
    printf '<attr name="%s" format="reference|color|integer"/><public type="attr" name="%s" id="0x%08x"/>\n' $a $a $id
  done
  echo '</resources>'; } > $T/android/res/values/attrs.xml
aapt package -f -x -M $T/android/AndroidManifest.xml -S $T/android/res -F $T/android.ap_
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $RES \
  -I /usr/share/android-framework-res/framework-res.apk -I $T/android.ap_ -F $T/resources.ap_ \
  -J $T/generated-sources/r --custom-package androidx.core --extra-packages ${PKGS#:}
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.qualerel.app\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$T/resources.ap_" > $T/test-classes/com/android/tools/test_config.properties
