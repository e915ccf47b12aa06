// Maven puts no AAR on a class path. This walks the POMs of the AndroidX roots in pom.xml, unpacks the
// classes into target/classes (test-only ones into target/test-classes) and links the AARs' resources
// with Debian's aapt into target/res.apk and R classes. `mvn clean` makes it run again.
import java.util.zip.ZipFile
import javax.tools.ToolProvider
import org.apache.maven.artifact.versioning.ComparableVersion
import org.eclipse.aether.RepositorySystem
import org.eclipse.aether.artifact.DefaultArtifact
import org.eclipse.aether.resolution.ArtifactDescriptorRequest
import org.eclipse.aether.resolution.ArtifactRequest

def target = new File(project.build.directory)
if (new File(target, 'res.apk').exists()) return
def system = session.container.lookup(RepositorySystem)
def repos = project.remoteProjectRepositories
def resolve = { artifact, String extension ->
    def request = new ArtifactRequest(new DefaultArtifact(artifact.groupId, artifact.artifactId, extension, artifact.version), repos, null)
    system.resolveArtifact(session.repositorySession, request).artifact.file
}

// Keeps the highest version of each groupId:artifactId, reading an exact range [v] as v; Maven itself
// adds Kotlin and JUnit.
def walk = { roots ->
    def found = [:]
    def queue = roots.collect { it instanceof String ? new DefaultArtifact(it) : it }
    while (queue) {
        def artifact = queue.remove(0)
        def key = "$artifact.groupId:$artifact.artifactId"
        if (found[key] && new ComparableVersion(found[key].version) >= new ComparableVersion(artifact.version)) continue
        found[key] = artifact
        system.readArtifactDescriptor(session.repositorySession, new ArtifactDescriptorRequest(artifact, repos, null))
            .dependencies.findAll { it.scope in ['compile', 'runtime'] && !it.optional && !(it.artifact.groupId in ['org.jetbrains.kotlin', 'junit']) }
            .each { queue << it.artifact.setVersion(it.artifact.version - '[' - ']') }
    }
    found
}

def unzip = { File zip, File into ->
    new ZipFile(zip).withCloseable { entries ->
        entries.entries().findAll { !it.directory && !(it.name ==~ /module-info\.class|META-INF\/versions\/.*|[^\/]*Main\/.*/) }.each { entry ->
            def file = new File(into, entry.name)
            file.parentFile.mkdirs()
            entries.getInputStream(entry).withCloseable { file.bytes = it.bytes }
        }
    }
}

// Older versions first, so that newer classes overwrite older duplicates.
def unpack = { Collection artifacts, File classes ->
    artifacts.sort { new ComparableVersion(it.version) }.findResults { artifact ->
        def aar = resolve(artifact, 'pom').text.contains('<packaging>aar</packaging>')
        if (!aar) {
            unzip(resolve(artifact, 'jar'), classes)
            return null
        }
        def folder = new File(target, "aar/$artifact.groupId-$artifact.artifactId")
        unzip(resolve(artifact, 'aar'), folder)
        ([new File(folder, 'classes.jar')] + (new File(folder, 'libs').listFiles() ?: []).toList()).findAll { it.exists() }.each { unzip(it, classes) }
        folder
    }
}

def main = walk(project.properties['aar.main'].split())
def tested = walk(project.properties['aar.test'].split().toList() + project.artifacts.findAll { it.type == 'aar' }.collect {
    new DefaultArtifact(it.groupId, it.artifactId, 'jar', it.version)
})
unpack(tested.findAll { !main.containsKey(it.key) }.values(), new File(target, 'test-classes'))
def folders = unpack(main.values(), new File(target, 'classes')).findAll { new File(it, 'res').exists() }

// Debian's aapt (API 29) reads neither <id name="x"/> nor the API 31 attribute android:lStar.
folders.each { folder ->
    new File(folder, 'res').eachFileRecurse { file ->
        if (file.parentFile.name.startsWith('values') && file.name.endsWith('.xml')) {
            file.text = file.readLines().findAll { !it.contains('"android:lStar"') }.join('\n')
                .replaceAll(/<id name="([^"]+)"\s*\/>/, '<item name="$1" type="id"/>')
        }
    }
}
def packages = folders.collect { (new File(it, 'AndroidManifest.xml').text =~ /package="([^"]+)"/)[0][1] }
def command = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', "$project.basedir/src/main/AndroidManifest.xml",
    '-I', '/usr/share/android-framework-res/framework-res.apk', '-F', "$target/res.apk.tmp", '-J', "$target/r",
    '--extra-packages', packages.join(':')] + folders.collectMany { ['-S', "$it/res"] }
new File(target, 'r').mkdirs()
def process = command.execute()
process.waitForProcessOutput(System.out, System.err)
assert process.exitValue() == 0: 'aapt failed'
def sources = []
new File(target, 'r').eachFileRecurse { if (it.name.endsWith('.java')) sources << it.path }
assert ToolProvider.systemJavaCompiler.run(null, null, null, (['-nowarn', '-d', "$target/classes"] + sources) as String[]) == 0
new File(target, 'res.apk.tmp').renameTo(new File(target, 'res.apk'))
