package ru.sylatia.kscrypto

import android.util.Log
import androidx.activity.ComponentActivity
import java.io.File
import java.security.Security
import ru.CryptoPro.AdES.AdESConfig
import ru.CryptoPro.JCPxml.XmlInit
import ru.CryptoPro.JCPxml.dsig.internal.dom.XMLDSigRI
import ru.CryptoPro.JCSP.CSPConfig
import ru.CryptoPro.JCSP.JCSP
import ru.CryptoPro.JCSP.support.BKSTrustStore
import ru.CryptoPro.reprov.RevCheck
import ru.cprocsp.ACSP.tools.common.CSPTool
import ru.sylatia.kscrypto.utils.DialogUtil
import org.apache.xml.security.utils.resolver.ResourceResolver

open class BaseComponentActivity : ComponentActivity() {

    /**
     * Java providers and containers are set up only after CSP initialization succeeds; on failure
     * nothing else runs and false is returned.
     */
    protected fun initCryptoSettings(): Boolean{
        if (!initCSPProviders()) {
            Log.i("ACSP", "Couldn't initialize CSP.")
            return false
        }
        else{
            initJavaProviders()
            installContainers()
            return true
        }

    }
    /** Настройка использования провайдеров алгоритмов.  */
    protected fun initJavaProviders() {

        // The JCSP and RevCheck providers are added only when absent, so repeated calls do not
        // register them twice.
        if (Security.getProvider("JCSP") == null) {
            Security.addProvider(JCSP())
        }

        /* Регистрируем RevCheck. */
        if (Security.getProvider("RevCheck") == null) {
            Security.addProvider(RevCheck())
        }

        /* Отключаем проверку ответа службы штампов времени. */
        System.setProperty("ru.CryptoPro.CAdES.validate_tsp", "false")

        // Настройка таймаута проверки списка отозванных сертификатов.
        System.setProperty("com.sun.security.crl.timeout", "5") // сек.
        System.setProperty("ru.CryptoPro.crl.read_timeout", "5") // сек.

        /* Имя провайдера для использования в CAdES API. */
        AdESConfig.setDefaultProvider("JCSP")

        /* Настройка провайдеров подписывания/проверки подписывания XML */
        XmlInit.init()
        /* Регистрация резолвера идентификаторов документов. */
        ResourceResolver.registerAtStart("ru.CryptoPro.JCPxml.utility.DocumentIdResolver")

        /* Подключаем провайдер для работы с XML */
        Security.addProvider(XMLDSigRI())

        /* Установка фабрик для провайдера XMLDSig */
        val xmlDSig = Security.getProvider("XMLDSig")
        // The factory classes are replaced only when a provider named XMLDSig is registered;
        // otherwise its own entries stay as they are.
        if (xmlDSig != null) {
            xmlDSig["XMLSignatureFactory.DOM"] = "ru.CryptoPro.JCPxml.dsig.internal.dom.DOMXMLSignatureFactory"
            xmlDSig["KeyInfoFactory.DOM"] = "ru.CryptoPro.JCPxml.dsig.internal.dom.DOMKeyInfoFactory"
        }

        /* Настройка проверки отзыва сертификатов. */
        System.setProperty("com.sun.security.enableCRLDP", "true")
        System.setProperty("com.ibm.security.enableCRLDP", "true")
        System.setProperty("ocsp.enable", "false")
        System.setProperty("ru.CryptoPro.reprov.enableCRLDP", "true")
        System.setProperty("com.sun.net.ssl.checkRevocation", "false")
        System.setProperty("disable_default_context", "false")

        /* Подставлять JCSP для ГОСТовых алгоритмов. */
        System.setProperty("ngate_set_jcsp_if_gost", "true")

        /* Отключение проверки согласованности алгоритмов при соглашении ключей. */
        System.setProperty("ru.CryptoPro.key_agreement_validation", "false")

        // Доверенное хранилище по умолчанию.
        val trustStoreLocation = (applicationContext.dataDir.path
                + File.separator + "security"
                + File.separator + "cacerts")
        // The trust store password comes from the BKSTrustStore constant and is turned into a
        // String because system properties hold only strings.
        val storePassword = String(BKSTrustStore.STORAGE_PASSWORD)

        Log.d("ACSP", "Default trust store: $trustStoreLocation")
        // These system properties apply to the whole process, so they affect every later TLS
        // connection in the app, not just this activity.
        System.setProperty("javax.net.ssl.trustStoreType", "BKS")
        System.setProperty("javax.net.ssl.trustStore", trustStoreLocation)
        System.setProperty("javax.net.ssl.trustStorePassword", storePassword)

    }
    protected fun initCSPProviders(): Boolean {
        // CSPConfig.init returns a code, and only 0 means success. Codes 1 to 8 each show an error
        // dialog and return false.
        when (CSPConfig.init(this)) {
            0 ->                 // Конфигурация CSP успешно выполнена.
                return true

            1 -> {
                // Невозможно создать контекст JCSP.
                DialogUtil.errorMessage(this, "Couldn't initialize context.")
                return false
            }

            2 -> {
                // Невозможно создать CSP инфраструктуру.
                DialogUtil.errorMessage(this, "Couldn't create CSP infrastructure.")
                return false
            }

            3 -> {
                // Невозможно скопировать CSP ресурсы.
                DialogUtil.errorMessage(this, "Couldn't copy CSP resources.")
                return false
            }

            4 -> {
                // Невозможно сменить рабочий каталог CSP.
                DialogUtil.errorMessage(this, "Couldn't change CSP working directory.")
                return false
            }

            5 -> {
                // Ошибка проверки серийного номера.
                DialogUtil.errorMessage(this, "Invalid CSP serial number.")
                return false
            }

            6 -> {
                // Невозможно создать доверенное хранилище для CAdES API.
                DialogUtil.errorMessage(this, "Couldn't create trust store for CAdES API.")
                return false
            }

            7 -> {
                // Невозможно записать путь к библиотекам в конфигурацию.
                DialogUtil.errorMessage(this, "Couldn't store native library path to config.")
                return false
            }

            8 -> {
                // Integrity control failed.
                DialogUtil.errorMessage(this, "Integrity control failure.")
                return false
            }
        }

        // Any code outside 0 to 8 also counts as failure, but no dialog is shown.
        return false

    }

    /**
     * Copies the key container bundled as R.raw.keys into the CSP application infrastructure. It
     * runs after the providers are configured in initCryptoSettings.
     */
    protected fun installContainers() {

        val tool = CSPTool(this)
        val appInfrastructure = tool.appInfrastructure
        appInfrastructure.copyContainerFromArchive(R.raw.keys)
    }

}
