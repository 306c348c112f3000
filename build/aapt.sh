#!/bin/sh
# Unpacks the AndroidX AARs that Maven copied, puts their classes beside the app's and links all
# resources with Debian's aapt into resources.ap_ and the R classes. $1 is the build directory.
set -e
t=${1:-target}
rm -rf $t/aar && mkdir -p $t/aar $t/classes $t/generated-sources/r
S=""
for f in $t/aar-files/*.aar; do
  d=$t/aar/$(basename $f .aar)
  unzip -q -o $f -d $d
  [ -f $d/classes.jar ] && unzip -q -o $d/classes.jar -d $t/classes -x 'META-INF/*'
  [ -d $d/res ] || continue
  S="$S -S $d/res"
  # aapt2-only forms that Debian's aapt does not read
  find $d/res -path '*/layout*/*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
  find $d/res -path '*/values*/*.xml' -exec sed -i -E 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g; s#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r -F $t/resources.ap_ \
  --extra-packages com.google.android.material:androidx.appcompat:androidx.appcompat.resources:androidx.core:androidx.constraintlayout.widget:androidx.cardview:androidx.coordinatorlayout:androidx.recyclerview:androidx.transition:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate:androidx.viewpager2
