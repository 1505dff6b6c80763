#!/usr/bin/env python3
"""Android build steps that Maven has no plugin for (run by exec-maven-plugin at generate-sources).

Inputs : target/android/aars/*.aar (copied there by maven-dependency-plugin:copy-dependencies),
         src/main/AndroidManifest.xml, src/main/res, the framework-res.apk of Debian's
         android-framework-res package (API 29; aapt 1 cannot read android-all's API-35 arsc).
Outputs: target/classes/**           the classes.jar (+ libs/*.jar) of every AAR, merged
         target/classes/**/R*.class  R classes for the app package AND every AAR package
                                     (aapt --extra-packages), compiled with javac
         target/generated-sources/aapt/**/R.java   (kept for reading)
         target/android/resources.ap_              binary resources for Robolectric
         target/test-classes/com/android/tools/test_config.properties  (tells Robolectric
                                     where the manifest / resources apk are, like AGP does)
Skips all work when nothing changed since the last run (stamp file).
"""
import hashlib, os, re, shutil, subprocess, sys, zipfile

BASE = os.getcwd()
T = os.path.join(BASE, 'target')
AARS = os.path.join(T, 'android', 'aars')
WORK = os.path.join(T, 'android', 'aar')          # unpacked + sanitized res per AAR
CLASSES = os.path.join(T, 'classes')
TEST_CLASSES = os.path.join(T, 'test-classes')
GEN = os.path.join(T, 'generated-sources', 'aapt')
RES_APK = os.path.join(T, 'android', 'resources.ap_')
MANIFEST = os.path.join(BASE, 'src', 'main', 'AndroidManifest.xml')
MERGED_MANIFEST = os.path.join(T, 'android', 'AndroidManifest.xml')   # app manifest + library <activity>s, for Robolectric
APP_RES = os.path.join(BASE, 'src', 'main', 'res')
APP_ASSETS = os.path.join(BASE, 'src', 'main', 'assets')
FRAMEWORK = os.environ.get('FRAMEWORK_RES', '/usr/share/android-framework-res/framework-res.apk')
FRAMEWORK_API = int(os.environ.get('FRAMEWORK_API', '29'))
PACKAGE = os.environ.get('ANDROID_PACKAGE', 'io.example.app')
JAVA_HOME = os.environ.get('JAVA_HOME', '')
JAVAC = os.path.join(JAVA_HOME, 'bin', 'javac') if JAVA_HOME and os.path.exists(os.path.join(JAVA_HOME, 'bin', 'javac')) else 'javac'
STAMP = os.path.join(T, 'android', 'prep.stamp')
MARK = os.path.join(CLASSES, '.android-prep')


def log(*a):
    print('[android-prep]', *a, flush=True)


def tree_sig(*roots):
    h = hashlib.sha1()
    for r in roots:
        if os.path.isfile(r):
            st = os.stat(r); h.update(('%s %d %d\n' % (r, st.st_size, st.st_mtime_ns)).encode())
        elif os.path.isdir(r):
            for d, dirs, files in os.walk(r):
                dirs.sort()
                for f in sorted(files):
                    p = os.path.join(d, f); st = os.stat(p)
                    h.update(('%s %d %d\n' % (p, st.st_size, st.st_mtime_ns)).encode())
    h.update(open(__file__, 'rb').read())
    h.update(PACKAGE.encode())
    return h.hexdigest()


def framework_names():
    """type/name of every resource in framework-res.apk."""
    out = subprocess.run(['aapt', 'dump', 'resources', FRAMEWORK], capture_output=True, text=True).stdout
    return set(re.findall(r'resource 0x[0-9a-f]+ android:(\w+/[\w.]+):', out))


def sanitize(src_res, dst_res, fw):
    """Copy an AAR's res/, dropping what API-29 aapt cannot compile: -vNN folders above the
    framework's API level (but layouts: Glance's layout table names its layout-v31 ones), and uses
    of android: attributes/resources it does not know."""
    def missing(typ, name):
        return '%s/%s' % (typ, name) not in fw
    dropped = 0
    for d in sorted(os.listdir(src_res)):
        m = re.search(r'-v(\d+)(?:$|-)', d)
        if m and int(m.group(1)) > FRAMEWORK_API and not d.startswith('layout'):
            dropped += 1
            continue
        sd, dd = os.path.join(src_res, d), os.path.join(dst_res, d)
        os.makedirs(dd, exist_ok=True)
        for f in os.listdir(sd):
            s = os.path.join(sd, f)
            if not f.endswith('.xml'):
                shutil.copyfile(s, os.path.join(dd, f)); continue
            x = open(s, encoding='utf-8').read()
            # aapt2-only syntax -> aapt1
            x = re.sub(r'<id name="([\w.]+)"\s*/>', r'<item type="id" name="\1"/>', x)
            x = re.sub(r'<id name="([\w.]+)"\s*>\s*</id>', r'<item type="id" name="\1"/>', x)
            # <attr name="android:foo"/> in declare-styleable
            x = re.sub(r'\s*<attr name="android:(\w+)"\s*/>',
                       lambda mm: '' if missing('attr', mm.group(1)) else mm.group(0), x)
            # <item name="android:foo">...</item> in styles/themes
            x = re.sub(r'\s*<item name="android:(\w+)"[^>]*>.*?</item>',
                       lambda mm: '' if missing('attr', mm.group(1)) else mm.group(0), x, flags=re.S)
            # <item ...>@android:type/name</item> or ?android:attr/name values
            x = re.sub(r'\s*<item\b[^>]*>\s*[@?]android:(\w+)/(\w+)\s*</item>',
                       lambda mm: '' if missing(mm.group(1), mm.group(2)) else mm.group(0), x)
            # android:foo="..." attributes (layouts, color state lists, drawables)
            x = re.sub(r'\s+android:(\w+)="[^"]*"',
                       lambda mm: '' if missing('attr', mm.group(1)) else mm.group(0), x)
            # attribute values pointing at missing framework resources
            x = re.sub(r'\s+[\w:]+="[@?]android:(\w+)/(\w+)"',
                       lambda mm: '' if missing(mm.group(1), mm.group(2)) else mm.group(0), x)
            open(os.path.join(dd, f), 'w', encoding='utf-8').write(x)
    return dropped


# AARs that only tests use: their manifests bring activities, nothing the app would merge.
TEST_ONLY = ('androidx.test.', 'androidx.work.work-testing', 'androidx.compose.ui.ui-test')
ANDROID_NS = '{http://schemas.android.com/apk/res/android}'


def collect_components(manifest, components, permissions):
    """Providers, receivers, services and permissions of a library manifest, as Android's manifest
    merger adds them to the app's: same-named components (androidx.startup's InitializationProvider)
    are merged into one with the meta-data of all."""
    import xml.etree.ElementTree as ET
    root = ET.fromstring(manifest)
    for up in root.findall('uses-permission'):
        p = up.get(ANDROID_NS + 'name')
        if p and p not in permissions:
            permissions.append(p)
    app = root.find('application')
    if app is None:
        return
    for el in app:
        if el.tag not in ('provider', 'receiver', 'service'):
            continue
        key = el.get(ANDROID_NS + 'name')
        if key in components:
            have = {m.get(ANDROID_NS + 'name') for m in components[key]}
            components[key].extend(m for m in el if m.get(ANDROID_NS + 'name') not in have)
        else:
            components[key] = el


def components_xml(components, app_manifest):
    import xml.etree.ElementTree as ET
    ET.register_namespace('android', ANDROID_NS[1:-1])
    out = []
    for key, el in components.items():
        if 'android:name="%s"' % key in app_manifest:
            continue
        for e in el.iter():
            for a in [a for a in e.attrib if a.startswith('{http://schemas.android.com/tools}')]:
                del e.attrib[a]
        x = ET.tostring(el, encoding='unicode')
        out.append(re.sub(r'\sxmlns:\w+="[^"]*"', '', x))
    return out


def main():
    if not shutil.which('aapt') or not os.path.exists(FRAMEWORK):
        sys.exit('android-prep: needs Debian\'s aapt and %s: apt-get install -y aapt android-framework-res' % FRAMEWORK)
    if not os.path.isdir(AARS):
        sys.exit('android-prep: %s missing (maven-dependency-plugin copy-aars did not run?)' % AARS)
    sig = tree_sig(AARS, MANIFEST, APP_RES, APP_ASSETS, FRAMEWORK)
    cfg_file = os.path.join(TEST_CLASSES, 'com', 'android', 'tools', 'test_config.properties')
    if os.path.exists(STAMP) and os.path.exists(MARK) and os.path.exists(cfg_file) and open(STAMP).read() == sig and open(MARK).read() == sig:
        log('up to date')
        return
    for d in (WORK, GEN):
        shutil.rmtree(d, ignore_errors=True)
    os.makedirs(WORK); os.makedirs(GEN); os.makedirs(CLASSES, exist_ok=True)
    fw = framework_names()

    res_dirs, packages, kmods, activities = [], [], {}, []
    components, permissions = {}, []
    for aar in sorted(os.listdir(AARS)):
        if not aar.endswith('.aar'):
            continue
        name = aar[:-4]
        wd = os.path.join(WORK, name)
        os.makedirs(wd)
        with zipfile.ZipFile(os.path.join(AARS, aar)) as z:
            names = z.namelist()
            z.extractall(wd, [n for n in names if n == 'AndroidManifest.xml' or n == 'R.txt' or n.startswith('res/')
                              or n == 'classes.jar' or (n.startswith('libs/') and n.endswith('.jar'))])
        jars = [os.path.join(wd, 'classes.jar')] + sorted(
            os.path.join(wd, 'libs', j) for j in (os.listdir(os.path.join(wd, 'libs')) if os.path.isdir(os.path.join(wd, 'libs')) else []))
        for j in jars:
            if not os.path.exists(j):
                continue
            with zipfile.ZipFile(j) as cj:
                for n in cj.namelist():
                    if n.endswith('/') or n == 'META-INF/MANIFEST.MF' or n.endswith('module-info.class'):
                        continue
                    if n.endswith('.kotlin_module'):
                        if n in kmods and kmods[n] != name:
                            log('WARNING: %s in both %s and %s' % (n, kmods[n], name))
                        kmods[n] = name
                    cj.extract(n, CLASSES)
        aar_manifest = open(os.path.join(wd, 'AndroidManifest.xml'), encoding='utf-8').read()
        # <activity> elements of library manifests (ui-test-manifest's ComponentActivity, androidx.test's
        # Bootstrap/EmptyActivity, ...): AGP merges them; Robolectric can only start declared activities.
        activities.extend(re.findall(r'<activity\b[^>]*?/>|<activity\b[^>]*[^/]>.*?</activity>', aar_manifest, flags=re.S))
        if not name.startswith(TEST_ONLY):
            collect_components(aar_manifest, components, permissions)
        m = re.search(r'package="([^"]+)"', aar_manifest)
        pkg = m.group(1) if m else None
        has_r = os.path.exists(os.path.join(wd, 'R.txt')) and os.path.getsize(os.path.join(wd, 'R.txt')) > 0
        if os.path.isdir(os.path.join(wd, 'res')):
            clean = os.path.join(wd, 'res-clean')
            os.makedirs(clean)
            sanitize(os.path.join(wd, 'res'), clean, fw)
            res_dirs.append(clean)
        if pkg and pkg != PACKAGE and (has_r or os.path.isdir(os.path.join(wd, 'res'))) and pkg not in packages:
            packages.append(pkg)

    # The manifest aapt packs into resources.ap_ is the one Robolectric's package manager reads.
    app_manifest = open(MANIFEST, encoding='utf-8').read()
    declared = set(re.findall(r'<activity\b[^>]*android:name="([^"]+)"', app_manifest))
    extra = [a.replace('${applicationId}', PACKAGE) for a in activities
             if re.search(r'android:name="([^"]+)"', a).group(1) not in declared]
    extra += [c.replace('${applicationId}', PACKAGE) for c in components_xml(components, app_manifest)]
    perms = ['<uses-permission android:name="%s" />' % p.replace('${applicationId}', PACKAGE) for p in permissions if p not in app_manifest]
    merged = app_manifest.replace('</application>', '\n'.join(extra) + '\n    </application>', 1)
    merged = merged.replace('<application', '\n'.join(perms) + '\n    <application', 1)
    with open(MERGED_MANIFEST, 'w', encoding='utf-8') as f:
        f.write(merged)

    os.makedirs(os.path.dirname(RES_APK), exist_ok=True)
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-crunch',
           '-M', MERGED_MANIFEST, '-I', FRAMEWORK, '-J', GEN, '-F', RES_APK]
    if os.path.isdir(APP_RES):
        # the app's own res gets the same treatment (API 31+ attributes in widget info xml, -v31 dirs...)
        app_clean = os.path.join(WORK, '_app-res')
        os.makedirs(app_clean)
        sanitize(APP_RES, app_clean, fw)
        cmd += ['-S', app_clean]
    for r in res_dirs:
        cmd += ['-S', r]
    if os.path.isdir(APP_ASSETS):
        cmd += ['-A', APP_ASSETS]
    if packages:
        cmd += ['--extra-packages', ':'.join(packages)]
    log('aapt: %d AAR res dirs, %d extra R packages' % (len(res_dirs), len(packages)))
    r = subprocess.run(cmd, capture_output=True, text=True)
    if r.returncode != 0:
        sys.stderr.write(r.stdout + r.stderr)
        sys.exit('android-prep: aapt failed (command: %s)' % ' '.join(cmd))
    rfiles = [os.path.join(d, f) for d, _, fs in os.walk(GEN) for f in fs if f.endswith('.java')]
    log('javac %d R.java files' % len(rfiles))
    r = subprocess.run([JAVAC, '-nowarn', '-encoding', 'UTF-8', '--release', '17', '-d', CLASSES] + rfiles,
                       capture_output=True, text=True)
    if r.returncode != 0:
        sys.stderr.write(r.stdout + r.stderr)
        sys.exit('android-prep: javac of R classes failed')

    cfg_dir = os.path.join(TEST_CLASSES, 'com', 'android', 'tools')
    os.makedirs(cfg_dir, exist_ok=True)
    with open(os.path.join(cfg_dir, 'test_config.properties'), 'w') as f:
        f.write('android_merged_manifest=%s\n' % MERGED_MANIFEST)
        f.write('android_merged_resources=%s\n' % APP_RES)
        f.write('android_merged_assets=%s\n' % APP_ASSETS)
        f.write('android_resource_apk=%s\n' % RES_APK)
        f.write('android_custom_package=%s\n' % PACKAGE)
    open(STAMP, 'w').write(sig)
    open(MARK, 'w').write(sig)
    log('done')


if __name__ == '__main__':
    main()
