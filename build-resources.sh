#!/usr/bin/env bash
# Run by Maven (generate-sources): puts the AARs' classes on the classpath, compiles the app's and the
# libraries' resources with Debian's aapt into target/app.ap_ and R, writes Robolectric's
# test_config.properties, and makes the self-signed certificate for the backend replacement (stubs/).
set -euo pipefail
cd "$(dirname "$0")"
t=target
fw=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f $fw ] || { echo "needs: apt-get install aapt android-framework-res" >&2; exit 1; }

rm -rf $t/aar $t/gen-r $t/generated-sources/r-app $t/generated-sources/r-libs
mkdir -p $t/aar $t/gen-r $t/classes $t/generated-sources/r-app $t/generated-sources/r-libs
res=(-S src/main/res)
pkgs=()
for a in $t/aars/*.aar; do
    d=$t/aar/$(basename "$a" .aar)
    unzip -q -o "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -q -o "$j" -d $t/classes
    done
    [ -d "$d/res" ] || continue
    # Library resources newer than aapt v1 and the API-29 framework understand, rewritten in place.
    find "$d/res" -name '*.xml' -path '*values*' -exec perl -pi -e '
        s{<id name="([^"]+)"\s*/>}{<item type="id" name="$1"/>}g;
        s{<attr name="android:lStar"\s*/>}{<attr name="android_lStar" format="float"/>}g;
        s{(<attr name="android:[^"]+")\s+format="[^"]*"}{$1}g;
        s{<attr format="[^"]*"\s+(name="android:)}{<attr $1}g;' {} +
    find "$d/res" -name '*.xml' -path '*layout*' -exec perl -pi -e 's{"\@id/}{"\@+id/}g' {} +
    res+=(-S "$d/res")
    if [ -s "$d/R.txt" ]; then
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    fi
done
rm -rf $t/aars

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -I $fw \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $t/gen-r -F $t/app.ap_
mkdir -p $t/generated-sources/r-app/com/example/tsonline
mv $t/gen-r/com/example/tsonline/R.java $t/generated-sources/r-app/com/example/tsonline/
cp -r $t/gen-r/. $t/generated-sources/r-libs/
grep -E 'int (bg_grey|activity_main|Theme_TSOnline)=' $t/generated-sources/r-app/com/example/tsonline/R.java | sed 's/^ */app R: /'

mkdir -p $t/test-classes/com/android/tools
cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/app.ap_
android_custom_package=com.example.tsonline
EOF

if [ ! -f $t/stub-tls.p12 ] && [ -f stubs/hosts ]; then
    san=$(awk '!/^#/ && NF > 1 { printf "dns:%s,", $2 }' stubs/hosts)ip:127.0.0.1
    keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
        -ext "SAN=$san" -storetype PKCS12 -keystore $t/stub-tls.p12 -storepass changeit -keypass changeit >/dev/null
fi
