#!/usr/bin/env bash
# Unpacks the AARs Maven resolved (their classes go on the class path), compiles the app's resources
# with aapt over theirs into one resource apk with R classes, writes Robolectric's test config, and
# makes the key store the site stand-in serves with and the tests trust.
# Arguments: target directory, framework-res.apk, key store password.
set -euo pipefail
target=$1; framework=$2; password=$3
aars=$target/aars
rm -rf "$aars" "$target/generated-sources/r"
mkdir -p "$aars" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

unpack() { # aar, classes directory
  local dir=$aars/$(basename "$1" .aar)
  unzip -q -o "$1" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$2"
  done
  echo "$dir"
}

res=(); packages=()
for aar in $(tr ':' ' ' < "$target/aar-runtime.txt"); do
  dir=$(unpack "$aar" "$target/classes")
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  # androidx.cardview.R is a given source file with fixed ids: no second one is generated.
  [ -s "$dir/R.txt" ] && [ "$package" != androidx.cardview ] && packages+=("$package")
  if [ -d "$dir/res" ]; then
    # aapt v1 rejects three forms that newer AARs use.
    find "$dir/res" -name '*.xml' -path '*/values*' -exec perl -pi -e \
      's#<id name="([^"]*)"[^/>]*/>#<item type="id" name="$1"/>#g;
       s#<attr\b([^>]*?)\s+format="[^"]*"([^>]*name="android:)#<attr$1$2#g;
       s#(<attr\b[^>]*name="android:[^"]*"[^>]*?)\s+format="[^"]*"#$1#g' {} +
    find "$dir/res" -name '*.xml' -path '*/layout*' -exec sed -i 's#"@id/#"@+id/#g' {} +
    res+=(-S "$dir/res")
  fi
done
for aar in $(tr ':' ' ' < "$target/aar-test.txt"); do
  grep -qF "$aar" "$target/aar-runtime.txt" || unpack "$aar" "$target/test-classes" > /dev/null
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I "$framework" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=app.selviren.kartrider_garage
PROPS

names=dns:kart.nexon.com,dns:kart.nexon.game.naver.com,dns:api.nexon.co.kr,dns:ssl.nx.com,dns:ssl.nexon.com,dns:nxlogin.nexon.com
rm -f "$target/standin.p12"
keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname CN=standin \
  -ext "SAN=$names,ip:127.0.0.1" -storetype PKCS12 -keystore "$target/standin.p12" \
  -storepass "$password" -keypass "$password" 2> /dev/null
