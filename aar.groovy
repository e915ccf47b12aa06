// Maven puts no AAR on a class path. This walks the POMs from the AndroidX roots in pom.xml, unpacks the
// classes into target/classes (test-only ones into target/test-classes) and links the AARs' resources
// with Debian's aapt into target/res.apk and R classes. It runs again after `mvn clean`.
import java.util.zip.ZipFile
import javax.tools.ToolProvider
import org.apache.maven.artifact.versioning.ComparableVersion
import org.eclipse.aether.RepositorySystem
import org.eclipse.aether.artifact.DefaultArtifact
import org.eclipse.aether.resolution.ArtifactDescriptorRequest
import org.eclipse.aether.resolution.ArtifactRequest

def target = project.build.directory
if (new File("$target/res.apk").exists()) return
def system = session.container.lookup(RepositorySystem)
def repos = project.remoteProjectRepositories
def version = { new ComparableVersion(it.version) }
def resolve = { it, String extension ->
    def artifact = new DefaultArtifact(it.groupId, it.artifactId, extension, it.version)
    system.resolveArtifact(session.repositorySession, new ArtifactRequest(artifact, repos, null)).artifact.file
}

// The highest version of each groupId:artifactId, an exact range [v] read as v; Maven adds Kotlin and JUnit.
def walk = { roots ->
    def found = [:]
    def queue = roots.collect { it instanceof String ? new DefaultArtifact(it) : it }
    while (queue) {
        def artifact = queue.remove(0)
        def key = "$artifact.groupId:$artifact.artifactId"
        if (found[key] && version(found[key]) >= version(artifact)) continue
        found[key] = artifact
        system.readArtifactDescriptor(session.repositorySession, new ArtifactDescriptorRequest(artifact, repos, null)).dependencies
            .findAll { it.scope in ['compile', 'runtime'] && !it.optional && !(it.artifact.groupId in ['org.jetbrains.kotlin', 'junit']) }
            .each { queue << it.artifact.setVersion(it.artifact.version - '[' - ']') }
    }
    found
}

def unzip = { File zip, File into ->
    new ZipFile(zip).withCloseable { entries ->
        entries.entries().findAll { !it.directory && !(it.name ==~ /module-info\.class|META-INF\/versions\/.*|[^\/]*Main\/.*/) }.each {
            def file = new File(into, it.name)
            file.parentFile.mkdirs()
            file.bytes = entries.getInputStream(it).bytes
        }
    }
    into
}

// Older versions first, so that newer classes overwrite older duplicates; gives each AAR's folder.
def unpack = { Collection artifacts, String classes ->
    artifacts.sort(version).collect {
        if (!resolve(it, 'pom').text.contains('<packaging>aar</packaging>')) return unzip(resolve(it, 'jar'), new File(classes))
        def folder = unzip(resolve(it, 'aar'), new File("$target/aar/$it.groupId-$it.artifactId"))
        ([new File(folder, 'classes.jar')] + (new File(folder, 'libs').listFiles()?.toList() ?: [])).findAll { it.exists() }.each { unzip(it, new File(classes)) }
        folder
    }
}

def main = walk(project.properties['aar.main'].split())
def tested = walk(project.properties['aar.test'].split().toList() +
    project.artifacts.findAll { it.type == 'aar' }.collect { new DefaultArtifact(it.groupId, it.artifactId, 'jar', it.version) })
unpack(tested.findAll { !main[it.key] }.values(), "$target/test-classes")
def folders = unpack(main.values(), "$target/classes").findAll { new File(it, 'res').exists() }

// Debian's aapt (API 29) reads neither <id name="x"/> nor the API 31 attribute android:lStar.
folders.each {
    new File(it, 'res').eachFileRecurse { file ->
        if (file.parentFile.name.startsWith('values')) file.text = file.readLines().findAll { !it.contains('"android:lStar"') }
            .join('\n').replaceAll(/<id name="([^"]+)"\s*\/>/, '<item name="$1" type="id"/>')
    }
}
def packages = folders.collect { (new File(it, 'AndroidManifest.xml').text =~ /package="([^"]+)"/)[0][1] }
new File("$target/r").mkdirs()
def aapt = (['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', "$project.basedir/src/main/AndroidManifest.xml", '-I',
    '/usr/share/android-framework-res/framework-res.apk', '-F', "$target/res.tmp", '-J', "$target/r", '--extra-packages',
    packages.join(':')] + folders.collectMany { ['-S', "$it/res"] }).execute()
aapt.waitForProcessOutput(System.out, System.err)
assert aapt.exitValue() == 0
def sources = []
new File("$target/r").eachFileRecurse { if (it.name.endsWith('.java')) sources << it.path }
assert ToolProvider.systemJavaCompiler.run(null, null, null, (['-d', "$target/classes"] + sources) as String[]) == 0
new File("$target/res.tmp").renameTo(new File("$target/res.apk"))
