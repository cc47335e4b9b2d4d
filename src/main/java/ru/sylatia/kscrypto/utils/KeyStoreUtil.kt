/*
 * Reads certificates and keys from a KeyStore, describes each certificate as a map of string
 * fields, and produces or extends CAdES signatures with the CryptoPro and BouncyCastle APIs.
 * loadCertificates walks the store's aliases. loadCertificatesInfo builds on it: it keeps only
 * aliases that hold a private key, calls getCertificateInfo for each, and marks certificates that
 * fail the serial, subject or line-based filters with a reason instead of dropping them. sign
 * builds a CAdES-BES or X Long Type 1 signature with a signingTime and optional extra signed
 * attributes, while enhanceSignature upgrades the first signer of an existing signature by
 * matching its certificate serial against the store. digest and getDigestAlgNameByOID are
 * standalone helpers, and the object keeps no state between calls.
 */
package ru.sylatia.kscrypto.utils

import android.text.format.DateUtils
import android.util.Log

import com.objsys.asn1j.runtime.Asn1BerDecodeBuffer
import com.objsys.asn1j.runtime.Asn1Exception

import io.ktor.util.encodeBase64

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.security.DigestInputStream
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.PrivateKey
import java.security.UnrecoverableKeyException
import java.security.cert.Certificate
import java.security.cert.CertificateEncodingException
import java.security.cert.X509Certificate
import java.text.SimpleDateFormat
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Calendar
import java.util.Date
import java.util.Hashtable
import java.util.LinkedHashMap
import java.util.Locale
import java.util.TimeZone

import org.bouncycastle.asn1.ASN1Encodable
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.ASN1OctetString
import org.bouncycastle.asn1.ASN1Set
import org.bouncycastle.asn1.ASN1UTCTime
import org.bouncycastle.asn1.DEROctetString
import org.bouncycastle.asn1.DERSet
import org.bouncycastle.asn1.cms.Attribute
import org.bouncycastle.asn1.cms.AttributeTable
import org.bouncycastle.asn1.cms.CMSAttributes
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.cert.X509CertificateHolder
import org.bouncycastle.cms.SignerInformation
import org.bouncycastle.cms.SignerInformationStore
import org.bouncycastle.util.CollectionStore

import ru.CryptoPro.AdES.Options
import ru.CryptoPro.CAdES.CAdESSignature
import ru.CryptoPro.CAdES.CAdESSigner
import ru.CryptoPro.CAdES.CAdESType
import ru.CryptoPro.CAdES.exception.CAdESException
import ru.CryptoPro.JCP.ASN.PKIX1Explicit88.SubjectPublicKeyInfo
import ru.CryptoPro.JCP.params.AlgIdSpec
import ru.sylatia.kscrypto.models.CertIncludeType
import ru.sylatia.kscrypto.models.SignParams

/**
 * Класс для работы с хранилищем ключей
 */
object KeyStoreUtil {
    /**
     * Получить список находящихся в KeyStore сертификаты
     *
     * @param keyStore хранилище ключей
     * @return Map ключ значение
     */
    fun loadCertificates(keyStore: KeyStore?): MutableMap<String, Certificate> {
        // Результирующий список
        val certificateMap: MutableMap<String, Certificate> = LinkedHashMap()
        // Проверяем получено ли хранилище ключей
        if (keyStore != null) {
            // Проходимся по всем алиасам
            val enumeration = keyStore.aliases()
            // The LinkedHashMap keeps the store's alias enumeration order, which is the order
            // loadCertificatesInfo and enhanceSignature later walk.
            while (enumeration.hasMoreElements()) {
                // Получаем алиас
                val alias = enumeration.nextElement()
                // Получаем сертификат
                val cert = keyStore.getCertificate(alias)
                // Добавляем в список сертификатов
                certificateMap[alias] = cert
            }
        }
        // A null store yields an empty map rather than an error.
        return certificateMap
    }

    /**
     * Подготовка информации об сертификате
     *
     * @param cert Сертификат
     * @param provName Сведения о провайдере
     *
     * @return Map<String, Any> сведения о сертификате
     */
    fun getCertificateInfo(cert: X509Certificate, provName: String?): MutableMap<String, Any?> {
        // Заполняемая сведения о сертификате
        val hashMap: MutableMap<String, Any?> = LinkedHashMap()

        // BigInteger.toByteArray is big-endian two's complement, so a serial whose top bit is set
        // gains a leading zero byte before it is hex-encoded.
        val serial: String =
            AppUtils.toHex(cert.serialNumber.toByteArray()).lowercase(Locale.ROOT)
        hashMap["serial"] = serial

        // getExtensionValue returns the extension wrapped in a DER OCTET STRING, and the subject
        // key identifier inside it is itself an OCTET STRING, so two unwrappings are needed to
        // reach the raw identifier bytes.
        val subjectKeyIdExtension = ASN1OctetString.getInstance(cert.getExtensionValue(Extension.subjectKeyIdentifier.id))
        val subjectId = ASN1OctetString.getInstance(subjectKeyIdExtension.octets)

        val key: String = AppUtils.decodeKey(subjectId.octets)!!

        hashMap["subjectid"] = key.trimStart(*charArrayOf())

        // The whole subjectDN string is kept as well; it is also the text the subjects filter in
        // loadCertificatesInfo searches.
        hashMap["subject"] = cert.subjectDN.name
        val subjectx500: MutableMap<String, String> = LinkedHashMap()
        val principalName = cert.subjectX500Principal.name
        // The RFC 2253 form separates RDNs with commas and escapes commas inside values with a
        // backslash, so the negative lookbehind splits only on unescaped commas.
        val subjectRdns: Array<String> =
            principalName.split("(?<!\\\\),".toRegex())
                .toTypedArray()
        for (s in subjectRdns) {
            if (s.contains("=")) {
                val principalValues: Array<String> = s.split("=").toTypedArray()
                // Attribute types that begin with a digit are dotted OIDs with no short name and
                // are left out; for a principal such as CN=Test,O=Org the map becomes {CN=Test,
                // O=Org}, and a repeated type keeps its last value.
                if (!principalValues[0].first().isDigit()) {
                    subjectx500[principalValues[0]] = principalValues[1]
                }
            }
        }

        hashMap["subjectx500"] = subjectx500

        hashMap["issuer"] = cert.issuerDN.name
        val issuerx500: MutableMap<String, String> = LinkedHashMap()
        val issuerPrincipalName = cert.issuerX500Principal.name
        val issuerRdns: Array<String> =
            issuerPrincipalName.split("(?<!\\\\),".toRegex())
                .toTypedArray()
        // Issuer RDNs are parsed exactly like the subject RDNs above.
        for (ip in issuerRdns) {
            if (ip.contains("=")) {
                val principalValues: Array<String> = ip.split("=").toTypedArray()
                if (!principalValues[0].first().isDigit()) {
                    issuerx500[principalValues[0]] = principalValues[1]
                }
            }
        }
        hashMap["issuerx500"] = issuerx500

        // The pattern writes a literal Z, so the zone is set to UTC to make that suffix true.
        val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").apply { timeZone = TimeZone.getTimeZone("UTC") }
        hashMap["notbefore"] = fmt.format(cert.notBefore)
        hashMap["notafter"] = fmt.format(cert.notAfter)

        // The key is decoded with the CryptoPro ASN.1 classes to read its algorithm identifier and
        // the signature parameters bound to it; an encoding that does not decode as this
        // SubjectPublicKeyInfo raises Asn1Exception.
        try {
            // Получаем данные открытого ключа
            val publicKeyEncoded = cert.publicKey.encoded
            val asn1In = Asn1BerDecodeBuffer(publicKeyEncoded)
            val asn1Pk = SubjectPublicKeyInfo()
            asn1Pk.decode(asn1In)
            asn1In.reset()
            val keyAlgorithm = AlgIdSpec(asn1Pk.algorithm)

            hashMap[""] = keyAlgorithm.oid.toString()
            hashMap["pubkeyalgname"] = keyAlgorithm.getNameByOID(keyAlgorithm.oid)

            hashMap["signaturealgoid"] = keyAlgorithm.signParams.oid.toString()
            hashMap["signaturealname"] = keyAlgorithm.signParams.getNameByOID(keyAlgorithm.signParams.oid)
        } catch (e: Asn1Exception) {
            // The decode failure is rethrown as an IOException with the original as cause; inside
            // loadCertificatesInfo this aborts the whole listing, not just this certificate.
            val exception = IOException("Not GOST DH public key")
            exception.initCause(e)
            throw exception
        }

        // The hash name is chosen from the JCA key algorithm name, for example GOST3410_2012_512
        // gives GOST3411_2012_512; a name matching no branch leaves both hash entries absent.
        val pubKeyAl: String = cert.publicKey.algorithm
        when {
            pubKeyAl.equals("", ignoreCase = true) -> {
                hashMap["hashalgoid"] = ""
                hashMap["hashalname"] = "GOST3411"
            }
            pubKeyAl.equals("GOST3410_2012_256", ignoreCase = true) -> {
                hashMap["hashalgoid"] = ""
                hashMap["hashalname"] = "GOST3411_2012_256"
            }
            pubKeyAl.equals("GOST3410_2012_512", ignoreCase = true) -> {
                hashMap["hashalgoid"] = ""
                hashMap["hashalname"] = "GOST3411_2012_512"
            }
        }

        // приватный ключ у нас есть всегда
        hashMap["hasprivatekey"] = true

        // ставим данные по контейнеру
        hashMap["provname"] = provName
        hashMap["provtype"] = ""
        hashMap["containername"] = ""

        // Конечный ключ -> байты открытого ключа base64
        val publicKeyEncoded = cert.publicKey.encoded
        // The value is the Base64 of the key's encoded form, which for a certificate's public key
        // is its X.509 SubjectPublicKeyInfo DER.
        hashMap["bytesb64"] = publicKeyEncoded.encodeBase64()

        return hashMap
    }

    /**
     * Возвращает список сведений о сертификатах
     */
    @Throws(Exception::class)
    fun loadCertificatesInfo(
        keyStore: KeyStore?,
        serials: Array<String?>?,
        subjects: Array<String?>?,
        filter: String?
    ): MutableList<MutableMap<String, Any?>> {
        try {
            val listOfCert: MutableList<MutableMap<String, Any?>> =
                ArrayList<MutableMap<String, Any?>>()
            // Every alias is visited, but only those with a private key produce an entry.
            val listOfCertificates: MutableMap<String, Certificate> = loadCertificates(keyStore)
            for ((alias, value) in listOfCertificates) {
                // A certificate that is not X.509 throws ClassCastException here, which the catch
                // below logs and wraps.
                val cert = value as X509Certificate
                // The key is read with a null password; aliases that hold only a certificate
                // return null and are skipped.
                val keyEntry = keyStore?.getKey(alias, null) as PrivateKey?
                if (keyEntry == null) {
                    continue
                }
                // Имя провадера
                val provName = keyStore?.provider?.info

                // Флаг, указывающий что сертификат удовлетворяет всем требованиям настроенным в фильтрах
                // По умолчанию сертификат удовлетворяет всем требованиям
                var isFiltered = true

                // информация о фильтрации
                var filterReason: String? = null

                // The info map is built before filtering, so a certificate that fails a filter is
                // still returned, only with filterreason added.
                val certInfoMap: MutableMap<String, Any?> =
                    getCertificateInfo(cert, provName)

                // проверяем серийный номер сертификата
                if (serials != null) {
                    // Unlike the serial reported in the map, this hex is not lowercased; an entry
                    // matches when it contains this text, compared case-sensitively.
                    val serial = AppUtils.toHex(cert.serialNumber.toByteArray())
                    isFiltered = false
                    for (serialElement in serials) {
                        if (serialElement!!.contains((serial)!!)) {
                            isFiltered = true
                        }
                    }
                    // The reason is set even when a serial matched, but any later check that runs
                    // overwrites it, and after a failure no later check runs, so the stored reason
                    // belongs to the first failed check.
                    filterReason = "Серийный номер " + serial + " не указан в фильтре " +
                            serials.toList().joinToString(",")
                }

                // проверяем данные из поля Subject сертификата
                if (subjects != null && isFiltered) {
                    // Runs only if the serial check passed; one subject entry found in
                    // subjectDN.name, ignoring case, is enough.
                    isFiltered = false
                    for (subjectElement in subjects) {
                        if (cert.subjectDN.name.contains(subjectElement!!, ignoreCase = true)) {
                            isFiltered = true
                        }
                    }
                    filterReason = ("Subject " + cert.subjectDN.name + " не указан в фильтре "
                            + subjects.toList().joinToString(","))
                }

                // проверяем заданное перечисление фильтров
                val filterListFilters = filter
                    ?.split("\r\n")?.toTypedArray()
                // The filter text holds one rule per CRLF-separated line, and each recognised rule
                // recomputes isFiltered from scratch.
                if (filterListFilters != null) {
                    for (filterLine in filterListFilters) {
                        val filterPair = filterLine.split(*charArrayOf()).toTypedArray()
                        // Only lines that split into exactly two parts, name and value, are
                        // applied, and only while the certificate still passes, so the first
                        // failing rule stops the rest.
                        if (filterPair.size == 2 && isFiltered) {
                            // проверка на вхождение OID в поле ExtendedKeyUsage
                            if (filterPair[0].equals("filteroid", ignoreCase = true)) {
                                // Values are separated by commas or semicolons; the certificate
                                // passes if its ExtendedKeyUsage list contains any of them, and a
                                // certificate without that extension fails.
                                val filterPairs = filterPair[1].split("[,;]".toRegex())
                                    .toTypedArray()
                                isFiltered = filterPairs.any {
                                    (cert.getExtendedKeyUsage() != null) && cert.getExtendedKeyUsage().contains(it)
                                }
                                filterReason = (filterPair[1] + " нет в сертификате")
                            }
                            // проверка номера УЦ, который указан в фильтре
                            if (filterPair[0].equals("issuer", ignoreCase = true)) {
                                val filterPairs = filterPair[1].split("[,;]".toRegex())
                                    .toTypedArray()
                                // Issuer values match as case-sensitive substrings of
                                // issuerDN.name.
                                isFiltered = filterPairs.any {
                                    cert.issuerDN.name.contains(
                                        it
                                    )
                                }
                                filterReason = ("Issuer " + cert.issuerDN.name
                                        + " не указан в фильтре " + filterPair[1])
                            }

                            // проверка даты в поле Действителен по в сертификате
                            if (filterPair[0].equals("numdayswarnbeforecertend", ignoreCase = true)) {
                                // A non-numeric day count leaves isFiltered and the reason
                                // unchanged.
                                val numDaysWarnBeforeCertEnd = filterPair[1].toIntOrNull()
                                if (numDaysWarnBeforeCertEnd != null) {
                                    val date = Date()
                                    // Int times the Long DAY_IN_MILLIS is computed as Long; with
                                    // 30 days the threshold is now plus 2,592,000,000 ms, and the
                                    // certificate passes only if notAfter is strictly later.
                                    val validCertThroughDate =
                                        Date(date.time + numDaysWarnBeforeCertEnd * DateUtils.DAY_IN_MILLIS)
                                    isFiltered = cert.notAfter.after(
                                        validCertThroughDate
                                    )
                                    // The message embeds the computed threshold Date itself.
                                    filterReason = ("Срок действия сертификата истекает ранее "
                                            + validCertThroughDate + " дней от текущей даты")
                                }
                            }
                        }
                    }
                }
                // если сертификат не проходит фильтр, то передаем причину фильтрации сертификата, иначе - нет
                if (!isFiltered) {
                    // Passing certificates get no filterreason key at all, so its absence marks a
                    // passing certificate.
                    certInfoMap["filterreason"] = filterReason
                }
                listOfCert.add(certInfoMap)
            }
            return listOfCert
        } catch (exception: Exception) {
            // Any failure is logged under the KsCrypto tag and rethrown wrapped in a plain
            // Exception, so no partial list is returned.
            Log.e("KsCrypto", exception.message, exception)
            throw Exception(exception)
        }
    }

    /**
     * Добавление ЭП расширенного формата CADES-LONG
     */
    @Throws(Exception::class)
    fun enhanceSignature(
        keyStore: KeyStore?,
        sign: ByteArray,
        signParams: SignParams
    ): ByteArray {
        // копируем подпись
        val sigBytes: ByteArray = sign.copyOf()
        // The parser works on a copy, while the untouched sign array is streamed again into
        // replaceSigners below.
        val cadesSignature = CAdESSignature(sigBytes, null, null)

        // находим сертификат, который используется для подписи
        val ess: CAdESSigner = cadesSignature.getCAdESSignerInfo(0)
        // Only the first signer is used; its certificate serial is hex-encoded the same way as the
        // store's serials so the two can be compared.
        val serial: String? = AppUtils.toHex(
            ess.signerCertificate.serialNumber.toByteArray()
        )
        // загружаем все сертификаты
        val certMap = loadCertificates(keyStore)
        val certificates: MutableCollection<X509Certificate> = ArrayList()
        for (certificate in certMap.values) {
            val certX509: X509Certificate = certificate as X509Certificate
            // The comparison ignores case, and every store certificate with that serial is
            // collected into the set passed to enhance.
            if (serial.equals(AppUtils.toHex(certX509.serialNumber.toByteArray()), ignoreCase = true)) {

                certificates.add(certX509)
            }
        }
        // With no matching certificate in the store the method fails instead of returning the
        // input.
        if (certificates.size == 0) {
            throw Exception("Не найден сертификат")
        }

        // обогощаем подпись до CADES-LONG
        val cadesSigner: CAdESSigner? = cadesSignature.getCAdESSignerInfo(0)
        // The signer is upgraded to CAdES-X Long Type 1; a null or empty TspUrl is passed as an
        // empty string.
        val enhancedSigner = cadesSigner?.enhance(
            "", "", certificates, signParams.TspUrl.let { if (it.isNullOrEmpty()) "" else it },
            CAdESType.CAdES_X_Long_Type_1
        )

        val signerInfos: MutableList<SignerInformation> =
            ArrayList<SignerInformation>()
        // добавляем обогащенную подпись
        signerInfos.add(enhancedSigner!!.signerInfo)

        // The store holds only the enhanced first signer; replaceSigners reads the original
        // encoding from sign and writes it to outputStream with the signers from this store.
        val added = SignerInformationStore(signerInfos)
        val activeOriginal = ByteArrayInputStream(sign)
        val outputStream = ByteArrayOutputStream()

        // Сохраняем обогащенную ЭП
        CAdESSignature.replaceSigners(activeOriginal, added, outputStream)
        activeOriginal.close()
        outputStream.close()
        // Closing a ByteArrayOutputStream has no effect, so its bytes stay readable after close.
        return outputStream.toByteArray()
    }

    /**
     * Формирует ЭП для data, используя сертфикат cert и privateKey
     */
    @Throws(
        IOException::class, KeyStoreException::class, NoSuchAlgorithmException::class,
        UnrecoverableKeyException::class, CertificateEncodingException::class, CAdESException::class
    )
    /**
     * Reads the alias's private key with a null password and signs signData with it into a CAdES
     * structure returned as bytes.
     */
    fun sign(
        signData: ByteArray,
        isHash : Boolean,
        signParams: SignParams,
        alias: String,
        cert: X509Certificate,
        keyStore: KeyStore,
    ): ByteArray {
        // Считываем приватный ключ из хранилища ключей

        val privateKey = keyStore.getKey(alias, null) as PrivateKey?

        // Инициализация списка сертификатов
        val certs: MutableList<X509Certificate> = ArrayList()
        certs.add(cert)

        // The first argument is detached mode, the inverse of Attached.
        val generator : CAdESSignature = CAdESSignature(!signParams.Attached,isHash)
        // Certificate validation is turned off for this generator, so signing does not depend on
        // building or checking a chain.
        generator.setOptions(Options().disableCertificateValidation())
        val attributes = Hashtable<ASN1ObjectIdentifier, Attribute>()

        // Each extra attribute's type parts are joined with dots into an OID, for type [1, 2, 3]
        // giving 1.2.3, and its value is stored as UTF-8 bytes in an OCTET STRING inside a
        // one-element SET.
        signParams.ExtraSignedAttributes?.forEach {
            val attrOid = ASN1ObjectIdentifier(it.type.joinToString("."))
            val attrValue: ASN1Encodable = DEROctetString(it.value.toByteArray())
            val values: ASN1Set = DERSet(attrValue)
            val attr = Attribute(attrOid, values)
            // Keyed by OID, so a repeated OID keeps the last value, and an extra attribute with
            // the signingTime OID is replaced by the one set below.
            attributes[attrOid] = attr
        }

        // установка пользовательского signingTime
        var dateTime : LocalDateTime = LocalDateTime.now()
        // SigningTime must match yyyy-MM-dd'T'HH:mm:ss with no zone or fraction, otherwise parse
        // throws DateTimeParseException; without it the current local time is used.
        if(signParams.SigningTime != null){
            val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")
            dateTime= LocalDateTime.parse(signParams.SigningTime, formatter)
        }

        // Calendar.getInstance uses the device's default zone, so the wall-clock fields are read
        // as local time; set leaves the current milliseconds in place.
        val signingTime: Calendar = Calendar.getInstance()
        // Calendar months start at zero, hence monthValue - 1: month 3 becomes index 2,
        // Calendar.MARCH.
        signingTime.set(dateTime.year , dateTime.monthValue-1 , dateTime.dayOfMonth,dateTime.hour,dateTime.minute,dateTime.second )

        // UTCTime stores the instant in UTC at second precision with a two-digit year, so the
        // local time is shifted by the zone offset and the milliseconds are dropped.
        val signingTimeValue: ASN1Encodable = ASN1UTCTime(signingTime.time)
        val signingTimeValues: ASN1Set = DERSet(signingTimeValue)
        val signingTimeAttribute = Attribute(CMSAttributes.signingTime,signingTimeValues)
        attributes[CMSAttributes.signingTime] = signingTimeAttribute

        // All collected attributes become the signed attribute table handed to addSigner.
        val signedAttributes = AttributeTable(attributes)

        // Enhanced signing asks for CAdES-X Long Type 1 with the TSP URL, null or empty becoming
        // an empty string, otherwise CAdES-BES with no TSP URL; in both the last argument is true
        // only when CertInclude equals the FULL_CHAIN ordinal.
        if(signParams.Enhanced){
            generator.addSigner("", null,null,privateKey,certs,CAdESType.CAdES_X_Long_Type_1, signParams.TspUrl.let{ if(it.isNullOrEmpty()) "" else it }, false, signedAttributes, null, null, signParams.CertInclude == CertIncludeType.FULL_CHAIN.ordinal)
        } else {
            generator.addSigner("", null,null, privateKey,certs,CAdESType.CAdES_BES, null, false, signedAttributes, null, null, signParams.CertInclude == CertIncludeType.FULL_CHAIN.ordinal)
        }
        // For SIGNER_ONLY the generator's certificate store is set to one holding just the signer
        // certificate, re-parsed from its DER into a BouncyCastle holder.
        if(signParams.CertInclude == CertIncludeType.SIGNER_ONLY.ordinal){
            val signerCertificate: org.bouncycastle.asn1.x509.Certificate = org.bouncycastle.asn1.x509.Certificate.getInstance(cert.encoded)
            val certificateHolders: MutableCollection<X509CertificateHolder> = ArrayList()
            certificateHolders.add(X509CertificateHolder(signerCertificate))
            val certificateStore: org.bouncycastle.util.Store<X509CertificateHolder> = CollectionStore(certificateHolders)

            generator.setCertificateStore(certificateStore)
        }
        // подпись
        val arrayOutputStream = ByteArrayOutputStream()
        // open, update and close must run in this order: open binds the output stream, update
        // feeds the data, and close finishes the encoding, so the stream is read only after close.
        generator.open(arrayOutputStream)
        generator.update(signData)

        generator.close()
        arrayOutputStream.close()



        // Возвращаем данные по подписи
        return arrayOutputStream.toByteArray()
    }

    /**
     * Hashes bytes with the named MessageDigest algorithm; an unknown name throws
     * NoSuchAlgorithmException from getInstance.
     */
    @Throws(Exception::class)
    fun digest(bytes: ByteArray, digestAlgorithmName: String): ByteArray {
        val inputStream = ByteArrayInputStream(bytes)
        val messageDigest = MessageDigest.getInstance(digestAlgorithmName)
        val digestInputStream = DigestInputStream(inputStream, messageDigest)
        // available on a ByteArrayInputStream is the count of unread bytes, so the loop reads
        // every byte once, and each read also feeds that byte into messageDigest.
        while (digestInputStream.available() != 0) {
            digestInputStream.read()
        }
        // digest finishes the hash and resets the instance; empty input gives the hash of the
        // empty message.
        return messageDigest.digest()
    }

    /**
     * Получить наименование алгоритма по его оид
     */
    fun getDigestAlgNameByOID(digestAlgorithmOID: String) : String? {
        // Maps seven known digest OIDs to algorithm names; the three GOST names match those
        // getCertificateInfo reports as hashalname.
        return when(digestAlgorithmOID){
            "1.2.643.2.2.9" ->
                "GOST3411"
            "1.2.643.7.1.1.2.2" ->
                "GOST3411_2012_256"
            "1.2.643.7.1.1.2.3" ->
                "GOST3411_2012_512"
            "2.16.840.1.101.3.4.2.1" ->
                "SHA256"
            "2.16.840.1.101.3.4.2.3" ->
                "SHA512"
            "2.16.840.1.101.3.4.2.2" ->
                "SHA384"
            "1.3.14.3.2.26" ->
                "SHA1"
            else -> {
                // Any other OID returns null instead of throwing, so callers must handle the null.
                null
            }
        }
    }

}
