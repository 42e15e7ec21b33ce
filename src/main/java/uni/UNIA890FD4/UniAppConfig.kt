/*
 * Supplies fixed app metadata to the framework by overriding AppConfig properties with constant
 * name, id, version and default theme values.
 */
package uni.UNIA890FD4

import io.dcloud.uniapp.appframe.AppConfig

open class UniAppConfig : AppConfig() {
    override var name: String = "bilibili\u549a"
    override var appid: String = "__UNI__A890FD4"
    override var versionName: String = "1.0.0"
    override var versionCode: String = "100"
    override var uniCompilerVersion: String = "5.34"
    override var defaultAppTheme: String = "light"
}
