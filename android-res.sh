#!/usr/bin/env bash
# android-res.sh BASEDIR TARGETDIR -- run by Maven (exec-maven-plugin) in generate-sources, after
# maven-dependency-plugin copied the AARs into TARGET/aar/main (compile and runtime scope) and
# TARGET/aar/test (test scope only); each is unpacked here into a folder beside it.
#  1. AAR classes.jar (and libs/*.jar) -> TARGET/classes or TARGET/test-classes, the class path
#     entries Maven already gives kotlinc, javac and surefire.
#  2. TARGET/aapt/public/values/public.xml, made from the checked-in R.java, pins the app's ids.
#  3. aapt (v1) compiles app + library resources into TARGET/resources.ap_ and writes an R.java for
#     each library package (--extra-packages); the app keeps its checked-in R.java, checked here.
#  4. Robolectric's com/android/tools/test_config.properties names the manifest and the .ap_.
set -euo pipefail
base=$1 target=$2
fw=/usr/share/android-framework-res/framework-res.apk
manifest=$base/src/main/AndroidManifest.xml
pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -1)
rjava=$base/src/main/java/${pkg//.//}/R.java
gen=$target/generated-sources/r work=$target/aapt
command -v aapt >/dev/null && [ -f "$fw" ] ||
  { echo "needs Debian's aapt and android-framework-res: apt-get install -y aapt android-framework-res" >&2; exit 1; }
unz() { local rc=0; unzip -qo "$@" 2>/dev/null || rc=$?; [ $rc = 0 ] || [ $rc = 11 ]; }  # 11: nothing matched
rm -rf "$gen" "$work"
mkdir -p "$gen" "$work/public/values" "$target/classes" "$target/test-classes/com/android/tools"

# 1. unpack; classes; each *.kotlin_module gets a unique name so that no library's one overwrites another's
for scope in main test; do
  dest=$target/classes; [ $scope = test ] && dest=$target/test-classes
  mkdir -p "$dest/META-INF"
  for file in "$target/aar/$scope"/*.aar; do
    aar=${file%.aar}/
    [ -d "$aar" ] || unz "$file" -d "$aar"
    for jar in "$aar"classes.jar "$aar"libs/*.jar; do
      [ -f "$jar" ] || continue
      unz "$jar" -d "$dest" -x 'META-INF/*' '*module-info.class'
      unz "$jar" 'META-INF/services/*' -d "$dest"
      for m in $(unzip -Z1 "$jar" 'META-INF/*.kotlin_module' 2>/dev/null); do
        unzip -p "$jar" "$m" > "$dest/META-INF/$(basename "$aar")-$(basename "$m")"
      done
    done
  done
done

# 2. pin the checked-in ids (R field names lose the dots of style names: Theme_X is Theme.X)
appres=(-S "$base/src/main/res")
if [ ! -d "$base/src/main/res" ]; then  # no app resources yet: library resources only, nothing pinned
  echo "android-res.sh: WARNING: no src/main/res, so nothing backs the ids in $rjava" >&2
  appres=() rjava=/dev/null
fi
# only the entries whose resource exists in res/ (aapt fails on a <public> with no resource)
if [ ${#appres[@]} -gt 0 ]; then
  mkdir -p "$work/probe"
  aapt package -f -m -M "$manifest" -I "$fw" "${appres[@]}" -J "$work/probe" >/dev/null
  awk '/static final class/ { t = $5 } /int [A-Za-z0-9_]+=0x/ { s = $0; sub(/.*static (final )?int /, "", s)
       sub(/=.*/, "", s); print t "/" s }' "$(find "$work/probe" -name R.java)" | sort > "$work/existing.txt"
else : > "$work/existing.txt"; fi
awk 'NR == FNR { have[$0] = 1; next }
     /static final class [a-z]+ *\{/ { type = $5 }
     /public static (final )?int [A-Za-z0-9_]+ *= *[0-9]+;/ {
       s = $0; sub(/.*static (final )?int /, "", s); split(s, kv, /[ =;]+/); name = kv[1]
       if (!((type "/" name) in have)) next
       if (type == "style") gsub(/_/, ".", name)
       printf "  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", type, name, kv[2] }
     BEGIN { print "<resources>" } END { print "</resources>" }' "$work/existing.txt" "$rjava" > "$work/public/values/public.xml"

# 3. aapt: app res first (it wins), then every library's res; an R.java for every library package
res=() pkgs=()
for aar in "$target"/aar/*/*/; do
  [ -s "$aar/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
  [ -d "$aar/res" ] || continue
  res+=(-S "$aar/res")
  # aapt v1: <id name="x"/> is aapt2's short form of <item type="id" name="x"/>; and it links
  # against API 29 (framework-res.apk), so drop what needs a newer framework (lStar is API 31)
  { grep -rlZE '<id |android:lStar' "$aar/res" || true; } | xargs -0r sed -i \
    -e 's|<id name="\([^"]*\)" */>|<item type="id" name="\1"/>|g' \
    -e '/<attr name="android:lStar" *\/>/d' -e 's/ android:lStar="[^"]*"//'
done
extra=$(printf '%s\n' "${pkgs[@]}" | grep -vx "$pkg" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay \
  -M "$manifest" -I "$fw" -S "$work/public" "${appres[@]}" "${res[@]}" \
  -J "$gen" --extra-packages "$extra" -F "$target/resources.ap_"

# androidx.core's code still reads the dropped styleable index: alias it to the lStar one beside it
core_r=$gen/androidx/core/R.java
[ -f "$core_r" ] && sed -i 's/^\( *public static final int ColorStateListItem_\)lStar = \([0-9]*\);/&\n\1android_lStar = \2;/' "$core_r"

# the generated app R must agree with the checked-in one, which is then the only one compiled
appr=$gen/${pkg//.//}/R.java
awk '/static final class/ { t = $5 } /int [A-Za-z0-9_]+ *= *[0-9]+;/ { s = $0; sub(/.*static (final )?int /, "", s)
     split(s, kv, /[ =;]+/); printf "%s/%s=0x%08x\n", t, kv[1], kv[2] }' "$rjava" | sort |
  awk -F= 'NR == FNR { have[$0] = 1; next } $1 in have' "$work/existing.txt" - > "$work/r-checked-in.txt"
awk '/static final class/ { t = $5 } /int [A-Za-z0-9_]+=0x/ { s = $0; sub(/.*static (final )?int /, "", s)
     sub(/;.*/, "", s); print t "/" s }' "$appr" | sort > "$work/r-aapt.txt"
if comm -23 "$work/r-checked-in.txt" "$work/r-aapt.txt" | grep .; then
  echo "error: aapt gave these resources other ids than $rjava (lines above)" >&2; exit 1
fi
rm "$appr"

# 4. Robolectric (binary resources) reads the manifest and the .ap_ named here
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$manifest
android_resource_apk=$target/resources.ap_
android_custom_package=$pkg
EOF
echo "android-res.sh: $((${#res[@]} / 2)) res folders, $(echo "$extra" | tr : '\n' | wc -l) library R classes, $(wc -l < "$work/r-checked-in.txt") app ids pinned"
