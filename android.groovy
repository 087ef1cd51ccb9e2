// Lets plain Maven compile and unit-test (Robolectric) an Android app whose libraries are AARs.
// Run by gmavenplus at `initialize`. It
//  1. walks the POM graph below every <dependency> of type aar itself (declare them with a
//     * exclusion: androidx POMs name many AAR-only modules as jars, which Maven can't resolve),
//     with Gradle's rule: highest version wins, a POM's <dependencyManagement> is a constraint,
//     a strict range [v,v] counts as v; <dependencyManagement> of this pom forces a version;
//  2. puts each module's jar, or the classes.jar inside its .aar, on the project's class paths
//     (compile, test and surefire), as Maven would for a jar;
//  3. merges the resources of all AARs with src/main/res and the manifest into a resource apk
//     with Debian's aapt (apt-get install aapt android-framework-res), generates the R classes of
//     every package into target/android/r-classes (also on the class path) and writes
//     com/android/tools/test_config.properties, from which Robolectric takes the manifest.
import org.eclipse.aether.artifact.DefaultArtifact
import org.eclipse.aether.resolution.ArtifactDescriptorRequest
import org.eclipse.aether.resolution.ArtifactRequest
import org.apache.maven.artifact.versioning.ComparableVersion
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import java.util.zip.ZipFile

def sys = session.container.lookup(org.eclipse.aether.RepositorySystem)
def rs = session.repositorySession
def repos = project.remoteProjectRepositories
def out = new File(project.build.directory, 'android'); out.mkdirs()
def handler = new DefaultArtifactHandler('jar'); handler.addedToClasspath = true; handler.language = 'java'
def newer = { String a, String b -> new ComparableVersion(a) > new ComparableVersion(b) }
def plain = { String v -> def m = v =~ /^[\[(]([^,\])]+)/; m.find() ? m.group(1) : v }
def resolve = { g, a, ext, v -> sys.resolveArtifact(rs, new ArtifactRequest(new DefaultArtifact(g, a, ext, v), repos, null)).artifact.file }
def forced = [:]
project.dependencyManagement?.dependencies?.each { forced["${it.groupId}:${it.artifactId}"] = it.version }

// 1. the graph below the aar dependencies
def best = [:], constraint = [:]
def queue = new ArrayDeque()
project.dependencies.findAll { it.type == 'aar' }.each { queue << [it.groupId, it.artifactId, it.version, it.scope == 'test' ? 'test' : 'compile'] }
while (queue) {
  def (g, a, asked, scope) = queue.poll()
  def key = "$g:$a"
  def v = forced[key] ?: plain(asked)
  if (!forced[key] && constraint[key] && newer(constraint[key], v)) v = constraint[key]
  def cur = best[key]
  if (cur && !newer(v, cur.v) && !(scope == 'compile' && cur.scope == 'test')) continue
  if (cur && newer(cur.v, v)) v = cur.v
  def read = { ver ->   // resolve the POM first: Maven's session reads a missing POM as an empty one
    resolve(g, a, 'pom', ver)
    sys.readArtifactDescriptor(rs, new ArtifactDescriptorRequest(new DefaultArtifact(g, a, 'pom', ver), repos, null))
  }
  def desc
  try { desc = read(v) } catch (Exception e) {   // a constraint may name a version the registry lacks
    def fallback = cur ? cur.v : plain(asked)
    if (fallback == v) throw e
    log.warn("android.groovy: $key:$v not served, keeping $fallback"); v = fallback; desc = read(v)
  }
  def m = best[key] = [g: g, a: a, v: v, scope: cur?.scope == 'compile' ? 'compile' : scope]
  desc.managedDependencies.each {
    def k = "${it.artifact.groupId}:${it.artifact.artifactId}", cv = plain(it.artifact.version)
    if (!constraint[k] || newer(cv, constraint[k])) {
      constraint[k] = cv
      if (best[k] && newer(cv, best[k].v)) queue << [it.artifact.groupId, it.artifact.artifactId, cv, best[k].scope]
    }
  }
  desc.dependencies.findAll { it.scope in ['compile', 'runtime'] && !it.optional }.each {
    queue << [it.artifact.groupId, it.artifact.artifactId, it.artifact.version, m.scope]
  }
}

// 2. class path: jars, and classes.jar of the AARs (Maven's own aar-typed artifacts too)
def mavenArts = project.artifacts.collectEntries { ["${it.groupId}:${it.artifactId}".toString(), it] }
project.artifacts.findAll { it.type == 'aar' && !best.containsKey("${it.groupId}:${it.artifactId}".toString()) }.each {
  best["${it.groupId}:${it.artifactId}".toString()] = [g: it.groupId, a: it.artifactId, v: it.version, scope: it.scope]
}
def arts = new LinkedHashSet(project.resolvedArtifacts.findAll { it.type != 'aar' })
def aars = []
best.values().each { m ->
  def have = mavenArts["${m.g}:${m.a}".toString()]
  if (have && have.type != 'aar' && !newer(m.v, have.version) && !(m.scope == 'compile' && have.scope == 'test')) return
  if (have) arts.remove(have)
  File file = null
  if (resolve(m.g, m.a, 'pom', m.v).text.contains('<packaging>aar</packaging>')) {
    m.aar = resolve(m.g, m.a, 'aar', m.v); aars << m
    def jar = new File(out, "classes/${m.g}_${m.a}-${m.v}.jar")
    if (!jar.exists()) new ZipFile(m.aar).withCloseable { z ->
      def e = z.getEntry('classes.jar')
      if (e) { jar.parentFile.mkdirs(); jar.withOutputStream { it << z.getInputStream(e) } }
    }
    if (jar.exists()) file = jar
  } else {
    file = resolve(m.g, m.a, 'jar', m.v)
  }
  if (!file) return
  def art = new org.apache.maven.artifact.DefaultArtifact(m.g, m.a, m.v, m.scope, 'jar', null, handler)
  art.file = file; art.resolved = true
  arts << art
}

// 3. resources, R classes and the manifest for Robolectric
def manifest = new File(project.basedir, 'src/main/AndroidManifest.xml')
if (manifest.exists()) {
  def framework = new File('/usr/share/android-framework-res/framework-res.apk')
  def run = { List cmd ->
    def p
    try { p = cmd.execute() } catch (IOException e) { throw new IllegalStateException('aapt is missing: apt-get install aapt android-framework-res', e) }
    def o = new StringBuilder(), e = new StringBuilder(); p.waitForProcessOutput(o, e)
    if (p.exitValue() != 0) throw new IllegalStateException("${cmd.join(' ')} failed:\n$e")
    o.toString()
  }
  // framework attributes that aapt knows (Debian's framework-res is Android 10)
  def known = (run(['aapt', 'dump', 'resources', framework.path]) =~ / android:attr\/(\w+)/).collect { it[1] } as Set
  def resDirs = [], packages = [] as Set, activities = []
  def appRes = new File(project.basedir, 'src/main/res'); if (appRes.isDirectory()) resDirs << appRes
  aars.each { m ->
    def dir = new File(out, "res/${m.g}_${m.a}-${m.v}")
    new ZipFile(m.aar).withCloseable { z ->
      def man = z.getEntry('AndroidManifest.xml') ? z.getInputStream(z.getEntry('AndroidManifest.xml')).text : ''
      def pkg = (man =~ /package="([^"]+)"/); if (pkg.find()) packages << pkg.group(1)
      if (m.scope == 'test' && pkg.find(0)) activities += (man =~ /(?s)<activity\b[^>]*?\/>|<activity\b[^>]*>.*?<\/activity>/)
          .collect { it.replace('android:name=".', "android:name=\"${pkg.group(1)}.") }
      if (!dir.exists()) z.entries().findAll { !it.directory && it.name.startsWith('res/') }.each { e ->
        def f = new File(dir, e.name); f.parentFile.mkdirs()
        def bytes = z.getInputStream(e).bytes
        if (e.name ==~ /res\/values[^\/]*\/.*\.xml/) {   // aapt2 syntax and newer attributes that aapt (1) rejects
          def s = new String(bytes, 'UTF-8').replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
          s = s.replaceAll(/<attr name="android:(\w+)"[^>]*\/>/) { all, n -> n in known ? all : '' }
          bytes = s.getBytes('UTF-8')
        }
        f.bytes = bytes
      }
    }
    if (new File(dir, 'res').isDirectory()) resDirs << new File(dir, 'res')
  }
  def merged = new File(out, 'AndroidManifest.xml')
  merged.text = manifest.text.replace('</application>', activities.join('\n') + '\n</application>')
  def apk = new File(out, 'resources.ap_'), rSrc = new File(out, 'r-src'), rClasses = new File(out, 'r-classes')
  rSrc.deleteDir(); rSrc.mkdirs()
  def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', merged.path, '-I', framework.path, '-F', apk.path, '-J', rSrc.path]
  resDirs.each { cmd += ['-S', it.path] }
  def assets = new File(project.basedir, 'src/main/assets'); if (assets.isDirectory()) cmd += ['-A', assets.path]
  if (packages) cmd += ['--extra-packages', packages.join(':')]
  run(cmd)
  rClasses.deleteDir(); rClasses.mkdirs()
  def javac = javax.tools.ToolProvider.systemJavaCompiler
  def sources = []; rSrc.eachFileRecurse { if (it.name.endsWith('.java')) sources << it.path }
  if (javac.run(null, null, null, *(['-nowarn', '-d', rClasses.path] + sources)) != 0) throw new IllegalStateException('javac of R classes failed')
  def r = new org.apache.maven.artifact.DefaultArtifact(project.groupId, project.artifactId + '-r', project.version, 'compile', 'jar', null, handler)
  r.file = rClasses; r.resolved = true
  arts << r
  def cfg = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties'); cfg.parentFile.mkdirs()
  cfg.text = "android_merged_manifest=${merged.path}\nandroid_resource_apk=${apk.path}\n"
}
project.resolvedArtifacts = arts
log.info("android.groovy: ${aars.size()} AARs, ${arts.size()} artifacts on the class path")
