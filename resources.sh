#!/bin/sh
# Build step (run by Maven's antrun): puts the AARs' classes on the class path and links all
# resources with Debian's aapt into target/resources.ap_ and the library R classes.
set -e
T=target
rm -rf $T/aar-x $T/gen
mkdir -p $T/aar-x $T/gen $T/classes
S=""
P="com.getcapacitor.android"
for a in $T/aar/*.aar; do
    d=$T/aar-x/$(basename "$a" .aar)
    mkdir -p "$d"
    unzip -qo "$a" -d "$d"
    if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d $T/classes; fi
    for j in "$d"/libs/*.jar; do
        if [ -f "$j" ]; then unzip -qo "$j" -d $T/classes; fi
    done
    if [ -d "$d/res" ]; then
        # aapt v1 refuses <id name="x"/> and the android:lStar attribute.
        find "$d/res" -name '*.xml' -path '*values*' -exec sed -i \
            -e 's#<id name="\([^"]*\)"[ ]*/>#<item type="id" name="\1"/>#g' \
            -e '/<attr name="android:lStar"\/>/d' {} +
        S="$S -S $d/res"
    fi
    if [ -s "$d/R.txt" ]; then
        P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res -S "$CAP/res" $S --extra-packages "$P" -J $T/gen -F $T/resources.ap_
# The app's own R.java is the one in src/main/java.
rm $T/gen/com/alrovex/yardwave/R.java
# ColorStateListInflaterCompat reads the index of the dropped attribute.
sed -i '/int ColorStateListItem_lStar/s/\(.*\)ColorStateListItem_lStar\(.*\)/&\n\1ColorStateListItem_android_lStar\2/' $T/gen/androidx/core/R.java
