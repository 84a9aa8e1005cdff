#!/bin/bash
# Unpacks the AARs that Maven copied into target/aar-main (app) and target/aar-test (tests), puts
# their classes on the class paths and runs Debian's aapt over the app's and the libraries' res/.
set -e
cd "$(dirname "$0")/target"
rm -rf aar generated-sources/r && mkdir -p aar classes test-classes generated-sources/r
res=""
packages=""
for file in aar-main/*.aar aar-test/*.aar; do
    name=$(basename "$file" .aar)
    [ -d "aar/$name" ] && continue
    mkdir "aar/$name"
    (cd "aar/$name" && jar xf "../../$file")
    into=classes
    [ "${file%%/*}" = aar-test ] && into=test-classes
    for jar in "aar/$name"/classes.jar "aar/$name"/libs/*.jar; do
        [ -f "$jar" ] && (cd "$into" && jar xf "../$jar")
    done
    [ "$into" = test-classes ] && continue
    [ -n "$(ls -A "aar/$name/res" 2>/dev/null)" ] && res="$res -S aar/$name/res"
    [ -s "aar/$name/R.txt" ] && packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "aar/$name/AndroidManifest.xml" | head -1)"
done
rm -rf classes/META-INF test-classes/META-INF
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "${packages#:}" \
    -J generated-sources/r -F resources.ap_
