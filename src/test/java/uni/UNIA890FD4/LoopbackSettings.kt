package uni.UNIA890FD4

import java.io.File
import java.nio.file.Files

/**
 * Points the app's settings at this machine (the system property uni.staticDir), so that a test or
 * run that launches the app asks no other host for the remote config.
 */
object LoopbackSettings {
    private var dir: File? = null

    fun use(configUrl: String = "http://127.0.0.1:9/config.json") {
        val d = Files.createTempDirectory("static").toFile()
        File(d, "settings.json").writeText("""{"sites":["https://site-a.example/","https://site-b.example/"],"configUrl":"$configUrl"}""")
        System.setProperty("uni.staticDir", d.path)
        dir = d
    }

    fun clear() {
        System.clearProperty("uni.staticDir")
        dir?.deleteRecursively()
        dir = null
    }
}
