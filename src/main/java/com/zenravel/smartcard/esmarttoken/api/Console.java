/*
 * Runs a destructive end-to-end exercise of a PKCS#11 token through Pkcs11Wrapper, after the user
 * types yes at the console. main picks a native library file for the operating system, logs the
 * first valid terminal's card UID, then repeats one attempt per requested count. Each attempt
 * optionally initialises the token with the default PIN, imports test PKCS#12 and DER
 * certificates, generates key pairs and lists the token's objects. It then exports a certificate,
 * a public key and CSRs to files, runs PKCS#7 signing and verification, changes and restores the
 * PIN and PUK, and cleans the card. The card type read from the ATR decides which GOST steps run,
 * and the object IDs found by the listing feed the later export, CSR and signing calls.
 */
package com.zenravel.smartcard.esmarttoken.api;

import com.zenravel.smartcard.esmarttoken.utils.HexUtils;
import com.zenravel.smartcard.esmarttoken.utils.TerminalUtils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;

import org.apache.log4j.Logger;

import unnamed.CardOperationException;
import unnamed.CardType;

/**
 * Console application that runs tests on a token or smart card.
 */
public class Console {
	
	/**
	 * Shared log4j logger; every step result is reported through it rather than on standard
	 * output.
	 */
	private static Logger logger = Logger.getLogger(Console.class);

	/**
	 * Compared with the pkcs7SignWrap result only to pick a different log message; the value is
	 * still nonzero, so the following error check stops the run anyway.
	 */
	private static final long SIGN_EXPIRED_CERT_ERROR = 2147485184L;	// ошибка при попытке подписи просроченным сертификатом

	// constructor unused
	private Console() {
	
	}
	
	/**
	 * Every wrapper call returns a long status where 0 is success; a nonzero status at most steps
	 * hits a break, which leaves the while loop and so ends all remaining attempts, not just the
	 * current one.
	 */
	public static void main(String[] args) throws CardException, CardOperationException {
		
		// The console prompt is the only guard before the token is erased.
		Scanner scanner = new Scanner(System.in);
		System.out.println("This programm will perform some tests.\n" +
			"These tests erase all data on token/smart-card.\n" + 
			"Continue? [yes/no]: ");
		// Only an exact, case-insensitive "yes" continues; for example "y" or " yes" with a
		// leading space aborts.
		String userChoice = scanner.nextLine();
		// Returning here happens before any token or library access, so an abort leaves the card
		// untouched.
		if (!userChoice.equalsIgnoreCase("yes")) {
			System.out.println("Abort.");
			return;
		}
		
		// количество проверок
		int attemptCount = 1;
		// Counts attempts that were started, including one that ends in a break, and is reported
		// in the final log line.
		int loopCount = 0;
		
		// Worked example: args "3 --skip-init-token" gives 3 attempts without init, while
		// "--skip-init-token 3" leaves the count at 1, because only the first argument is ever
		// parsed as a number.
		if (args != null && args.length > 0 && args[0].compareToIgnoreCase("--skip-init-token") != 0) {
			// Unless it is the flag, the first argument must be the attempt count. Integer.valueOf
			// throws NumberFormatException for anything else.
			attemptCount = Integer.valueOf(args[0]);
		}
		
		// The flag may appear at any position; the loop below scans every argument for it.
		boolean needInit = true;
		
		if (args.length > 0) {
			for (String param : args) {
				if (param.compareToIgnoreCase("--skip-init-token") == 0) {
					needInit = false;
				}
			}
		}
		
		logger.info("Start testing " + attemptCount + " time(s).");
		
		// One wrapper instance serves every step; each call receives null as its first argument
		// and the library name chosen below, rather than the Card object opened later.
		Pkcs11Wrapper pkcs11wrapper = new Pkcs11Wrapper();
		
		// устройство
		CardTerminal terminal = null; // токен
		String UID = null;
		
		// путь к библиотеке
		String libName = null;
		// Lower-casing is needed because the checks below look for lower-case substrings; for
		// example "Mac OS X" becomes "mac os x" and matches the second branch.
		String osName = System.getProperty("os.name").toLowerCase();
		logger.info("OS name: " + osName);
		
		
		// Any OS name that contains neither "windows" nor "mac os" falls through to the .so
		// library name.
		if (osName.indexOf("windows") >= 0) {
			libName = "isbc_pkcs11_main.dll"; // Windows
		} else if (osName.indexOf("mac os") >= 0) {
			libName = "libisbc_pkcs11_main.dylib"; // OS X
		} else {
			libName = "libisbc_pkcs11_main.so"; // Linux
		}

		try {
			// A config load failure is only logged, and the run continues with whatever settings
			// TerminalUtils already has.
			TerminalUtils.loadConfig("../conf/pkcs11.conf");
		} catch (IOException e) {
			logger.error("Failed to load config file", e);
		}
		
		try {
			// The terminal found here is reused in every attempt to read the ATR; the UID is only
			// logged.
			terminal = TerminalUtils.getFirstValidTerminal();
			UID = TerminalUtils.getCardUID(terminal);
			logger.info("Token UID: " + UID);
		} catch(Exception e) {
			logger.error("Get UID error", e);
		}
		
		
		// Starts at -1 so that it is nonzero until a wrapper call assigns it; the file-read catch
		// blocks below rely on whatever value it holds at that moment.
		long error = -1;
		// Start of the whole run, used for the total duration in the final log line.
		long startTime = System.currentTimeMillis();
		
		// выполнение проверок
		while (attemptCount > loopCount) {
			
			// Incremented before the work, so the log numbers attempts from 1, for example
			// "attempt 1 of 3".
			loopCount++;
			long time1 = System.currentTimeMillis();
			logger.info("Start attempt " + loopCount + " of " + attemptCount);
			
			// Init with the default PIN appears to put the token in a known state for the steps
			// that follow, all of which pass that same default PIN.
			if (needInit) {
				// инициализация токена паролем по умолчанию
				logger.info("Trying to perform init token usign default pin");
				error = pkcs11wrapper.initCardWrap(null, libName,
						"12345678".getBytes());
				logger.info("initCardWrap result: " + error);
				// A failed init ends the run, since every later step depends on the token
				// accepting the default PIN.
				if (error != 0) {
					// выход в случае наличия ошибки
					logger.error("Stop checking because of error " + error + " on attempt " + loopCount + " of " + attemptCount);
					break;
				}
			} else {
				logger.info("Skip init token");
			}

			logger.info("Trying to load test certificate and private key from PKCS#12 file");
			// загрузка тестового сертификата с ключевой парой из PKCS#12 файла для протокола RSA
			try {
				// The whole PKCS#12 file is passed as a byte array, together with "123" and the
				// default PIN.
				FileInputStream fileIS = new FileInputStream(
						"../conf/clientTest2.p12");
				byte[] buffer = new byte[fileIS.available()];
				fileIS.read(buffer);
				fileIS.close();

				error = pkcs11wrapper.loadCertWrap(null, libName, buffer,
						"123".getBytes(), "12345678".getBytes());
				logger.info("loadCertWrap result: " + error);
				if (error != 0) {
					// выход в случае наличия ошибки
					logger.error("Stop checking because of error " + error + " on attempt " + loopCount + " of " + attemptCount);
					break;
				}

			} catch (Exception e) {
				logger.error("Read file error", e);
				// The break depends on error from the last completed call; with init skipped on
				// the first attempt error is still -1, so a read failure stops the run, while
				// after a successful init it is 0 and the attempt continues.
				if (error != 0) {
					// выход в случае наличия ошибки
					logger.error("Stop checking because of error " + e.getMessage() + " on attempt " + loopCount + " of " + attemptCount);
					break;
				}
			}
			 
			
			// получение типа токена
			Card card = terminal.connect("*");
			// The ATR bytes are hex-encoded so TerminalUtils can map them to a CardType; the same
			// string is rechecked before every GOST step.
			String ATR = HexUtils.encodeHexString(card.getATR().getBytes());
			// Passing true resets the card on disconnect; the card is opened only to read the ATR,
			// and the wrapper calls go through the native library instead.
			card.disconnect(true);
			
			
			// Only GOST_PKCS12 cards get the GOST PKCS#12 import; plain GOST cards skip it but
			// still get the GOST CA certificate and key generation below.
			if (TerminalUtils.getCardTypeByATR(ATR) == CardType.GOST_PKCS12) {				
				logger.info("Trying to load test GOST certificate and private key from PKCS#12 file");
				// загрузка тестового сертификата с ключевой парой из PKCS#12 файла для протокола ГОСТ
				try {
					FileInputStream fileIS = new FileInputStream(
							"../conf/clientGostA.p12");
					byte[] buffer = new byte[fileIS.available()];
					fileIS.read(buffer);
					fileIS.close();

					error = pkcs11wrapper.loadCertWrap(null, libName, buffer,
							"123".getBytes(), "12345678".getBytes());
					logger.info("loadCertWrap result: " + error);
					if (error != 0) {
						// выход в случае наличия ошибки
						logger.error("Stop checking GOST cert because of error " + error + " on attempt " + loopCount + " of " + attemptCount);
						break;
					}

				} catch (Exception e) {
					logger.error("Read file error", e);
					if (error != 0) {
						// выход в случае наличия ошибки
						logger.error("Stop checking because of error " + e.getMessage() + " on attempt " + loopCount + " of " + attemptCount);
						break;
					}
				}
			
			}
			
			logger.info("Trying to load test X509 certificate in DER format");
			// загрузка тестового X509 сертификата в формате DER
			try {
				FileInputStream fileIS = new FileInputStream(
						"../conf/ca.crt");
				byte[] buffer = new byte[fileIS.available()];
				fileIS.read(buffer);
				fileIS.close();

				// The label "newCAcert" and the hex-decoded ID are stored with the DER
				// certificate; the GOST import below uses a different label and ID.
				error = pkcs11wrapper.loadX509CertificateWrap(null, libName,
						"12345678".getBytes(), "newCAcert", HexUtils
								.decodeHex("1122334455"), buffer);
				logger.info("loadX509CertificateWrap result: " + error);

				if (error != 0) {
					// выход в случае наличия ошибки
					logger.error("Stop checking because of error " + error + " on attempt " + loopCount + " of " + attemptCount);
					break;
				}
			} catch (Exception e) {
				logger.error("Read file error", e);
				if (error != 0) {
					// выход в случае наличия ошибки
					logger.error("Stop checking because of error " + e.getMessage() + " on attempt " + loopCount + " of " + attemptCount);
					break;
				}
			}			
			
			// Both GOST card types receive the GOST CA certificate, unlike the GOST PKCS#12
			// import, which only one type gets.
			if (TerminalUtils.getCardTypeByATR(ATR) == CardType.GOST_PKCS12 ||
					TerminalUtils.getCardTypeByATR(ATR) == CardType.GOST) {
				logger.info("Trying to load test X509 GOST certificate in DER format");
				// загрузка тестового ГОСТ сертификата X509 в формате DER
				try {
					FileInputStream fileIS = new FileInputStream(
							"../conf/ca_gost.crt");
					byte[] buffer = new byte[fileIS.available()];
					fileIS.read(buffer);
					fileIS.close();

					error = pkcs11wrapper.loadX509CertificateWrap(null, libName,
							"12345678".getBytes(), "newCA_GOSTcert", HexUtils
									.decodeHex("6677889900"), buffer);
					logger.info("loadX509CertificateWrap result: " + error);

					if (error != 0) {
						// выход в случае наличия ошибки
						logger.error("Stop checking because of error " + error + " on attempt " + loopCount + " of " + attemptCount);
						break;
					}
				} catch (Exception e) {
					logger.error("Read file error", e);
					if (error != 0) {
						// выход в случае наличия ошибки
						logger.error("Stop checking because of error " + e.getMessage() + " on attempt " + loopCount + " of " + attemptCount);
						break;
					}
				}
			}
				
			// The RSA 1024 pair is generated on every card type; only the second pair depends on
			// the card type.
			logger.info("Try to generate RSA 1024 key pair");
			// генерация ключевой пары 1024 для RSA
			error = pkcs11wrapper.generateKeyPairWrap(null, libName,
					"12345678".getBytes(), 1024, "new1024key", HexUtils
							.decodeHex("1024"));
			logger.info("generateKeyPairWrap result: " + error);
			if (error != 0) {
				// выход в случае наличия ошибки
				logger.error("Stop checking because of error " + error + " on attempt " + loopCount + " of " + attemptCount);
				break;
			}
			
			// для карт с поддержкой ГОСТ вместо ключевой пары RSA 2048 генерируется ключевая пара ГОСТ
			if (TerminalUtils.getCardTypeByATR(ATR) == CardType.GOST_PKCS12 ||
					TerminalUtils.getCardTypeByATR(ATR) == CardType.GOST) {
				logger.info("Try to generate GOST key pair");
				// генерация ключевой пары ГОСТ 
				
				error = pkcs11wrapper.generateGostR3410_2001KeyPairWrap(null, libName, 
						"12345678".getBytes(), "newGOSTkey", HexUtils.decodeHex("0256"));
				logger.info("generateGostR3410_2001KeyPairWrap result: " + error);
				if (error != 0) {
					// выход в случае наличия ошибки
					logger.error("Stop checking because of error " + error + " on attempt " + loopCount + " of " + attemptCount);
					break;
				}
			} else {
				logger.info("Try to generate RSA 2048 key pair");
				// генерация ключевой пары 2048 для RSA
				error = pkcs11wrapper.generateKeyPairWrap(null, libName,
						"12345678".getBytes(), 2048, "new2048key", HexUtils
						.decodeHex("2048"));
				logger.info("generateKeyPairWrap result: " + error);
				if (error != 0) {
					// выход в случае наличия ошибки
					logger.error("Stop checking because of error " + error + " on attempt " + loopCount + " of " + attemptCount);
					break;
				}
			}
			
			// Filled by listObjectsWrap; each entry carries type, label, ID and key type strings,
			// which the loop below classifies.
			List<Pkcs11ObjectAttribute> objList = new ArrayList<>();
			logger.info("Token objects enumeration");
			// перечисление объектов токена
			error = pkcs11wrapper.listObjectsWrap(null, libName, "12345678".getBytes(), objList);
			
			// сохраняем список найденных объектов 
			Pkcs11ObjectAttribute rsaPublicKey = null;
			Pkcs11ObjectAttribute lastCertificate = null;
			Pkcs11ObjectAttribute testRsaCertificate = null;
			Pkcs11ObjectAttribute testRsaPrivateKey = null;
			
			Pkcs11ObjectAttribute gostPublicKey = null;
			Pkcs11ObjectAttribute testGostCertificate = null;
			Pkcs11ObjectAttribute testGostPrivateKey = null;
			
			String testRsaPrivateKeyId = null;
			String testGostPrivateKeyId = null;
			// The loop keeps, for each kind, the last matching object in list order; a later match
			// overwrites an earlier one.
			for (int i = 0; i < objList.size(); i++) {
				
				Pkcs11ObjectAttribute obj = objList.get(i);
				
				logger.info("Type: " + obj.getType());
				logger.info("Label: " + obj.getLabel());
				logger.info("ID: " + obj.getId());
				logger.info("KeyType: " + obj.getKeyType());
				
				if (obj.getType().equals("certificate")) {
					
					// Any certificate counts as lastCertificate, including one already matched as
					// a test certificate; the match to an imported private key only succeeds when
					// that key came earlier in the list, because the key IDs start as null and are
					// set in the private-key branch below.
					lastCertificate = obj;
					
					// сертификат, соответствующий импортированному закрытому ключу RSA
					if (obj.getLabel().indexOf("Import") >= 0 && obj.getId().equals(testRsaPrivateKeyId)) {
						testRsaCertificate = obj;
						continue;
					}
					
					// как и для RSA
					if (obj.getLabel().indexOf("Import") >= 0 && obj.getId().equals(testGostPrivateKeyId)) {
						testGostCertificate = obj;
						continue;
					}
					
				}
				
				if (obj.getType().equals("public key")) {

					// A public key with a null or unrecognised key type is not kept and falls
					// through to the private-key check, which fails on type.
					if (obj.getKeyType() != null && obj.getKeyType().equals("RSA")) {
						rsaPublicKey = obj;
						continue;
					} else if (obj.getKeyType() != null && obj.getKeyType().equals("GOSTR3410")) {
						gostPublicKey = obj;
						continue;
					}
				}
				
				if (obj.getType().equals("private key")) {
					// Only private keys whose label contains "Import" are kept, and their IDs are
					// what later certificates are matched against.
					if (obj.getLabel().indexOf("Import") >= 0) {
						if (obj.getKeyType() != null && obj.getKeyType().equals("RSA")) {
							testRsaPrivateKey = obj;
							testRsaPrivateKeyId = obj.getId();
							continue;
						} else if (obj.getKeyType() != null && obj.getKeyType().equals("GOSTR3410")) {
							testGostPrivateKey = obj;	
							testGostPrivateKeyId = obj.getId();
							continue;
						}
					}
				}
				
			} //for
			
			// Checked only now, after the objects above were logged and classified.
			logger.info("listObjects result: " + error);
			if (error != 0) {
				// выход в случае наличия ошибки
				logger.error("Stop checking because of error " + error + " on attempt " + loopCount + " of " + attemptCount);
				break;
			}
			
			// если найден сертификат - считаем
			if (lastCertificate != null) {
				
				// The certificate is fetched by its label and by its ID decoded from hex.
				logger.info("Trying to get certificate: " + lastCertificate.getLabel() + " with id " + lastCertificate.getId());
				List<Byte> buffer = new ArrayList<>();
				
				// получение сертификата и последующая выгрузка в файл
				error = pkcs11wrapper.getX509CertificateWrap(null, libName, "12345678".getBytes(), lastCertificate.getLabel(), HexUtils.decodeHex(lastCertificate.getId()), buffer);
				logger.info("getX509CertificateWrap result: " + error + " buffer size: " + buffer.size());
				if (error != 0) {
					// выход в случае наличия ошибки
					logger.error("Stop checking because of error " + error + " on attempt " + loopCount + " of " + attemptCount);
					break;
				}
				// An empty buffer with status 0 simply produces no file, and the attempt goes on.
				if (!buffer.isEmpty()) {
					try (FileOutputStream fos = new FileOutputStream(
								"testcert.cer")) {

						for (int j = 0; j < buffer.size(); j++) {
							// Each Byte is unboxed to an int, and write(int) keeps its low eight
							// bits, so negative byte values are written unchanged.
							fos.write(buffer.get(j));
						}

						logger.info("Certificate saved to testcert.cer");
					} catch (Exception e) {
						logger.error("Write file error", e);
						// A break inside this catch still leaves the outer while loop, since the
						// try-with-resources block is not a loop.
						if (error != 0) {
							// выход в случае наличия ошибки
							logger.error("Stop checking because of error " + e.getMessage() + " on attempt " + loopCount + " of " + attemptCount);
							break;
						}
					}
				}
			}
			
			// если найден открытый ключ RSA
			if (rsaPublicKey != null) {
				
				// тест получения ключа (модуля и экспоненты)
				logger.info("Trying to get public key: " + rsaPublicKey.getLabel() + " with id " + rsaPublicKey.getId());
				// получение модудя и экспоненты открытого ключа и последующая выгрузка модудя и экспоненты в файл				
				
				List<Byte> modulusData = new ArrayList<>();
				List<Byte> exponentData = new ArrayList<>();
				
				// Modulus and exponent come back through two separate lists that the wrapper
				// fills.
				error = pkcs11wrapper.getPublicKeyWrap(null, libName, "12345678".getBytes(), rsaPublicKey.getLabel(), HexUtils.decodeHex(rsaPublicKey.getId()), modulusData, exponentData);
				logger.info("getPublicKeyWrap result: " + error + " modulusData size: " + modulusData.size() + " exponentData size: " + exponentData.size());
				if (error != 0) {
					// выход в случае наличия ошибки
					logger.error("Stop checking because of error " + error + " on attempt " + loopCount + " of " + attemptCount);
					break;
				}
				// The exponent file is also written only inside this check, so an empty modulus
				// means neither file is written.
				if (!modulusData.isEmpty()) {
					try (FileOutputStream fos = new FileOutputStream(
								"modulus.data")) {

						for (int j = 0; j < modulusData.size(); j++) {
							fos.write(modulusData.get(j));
						}

						logger.info("modulusData saved to modulus.data");
					} catch (Exception e) {
						logger.error("Write file error", e);
						if (error != 0) {
							// выход в случае наличия ошибки
							logger.error("Stop checking because of error " + e.getMessage() + " on attempt " + loopCount + " of " + attemptCount);
							break;
						}
					}
					
					try (FileOutputStream fos = new FileOutputStream(
								"exponent.data")) {

						for (int j = 0; j < exponentData.size(); j++) {
							fos.write(exponentData.get(j));
						}

						logger.info("exponentData saved to exponent.data");
					} catch (Exception e) {
						logger.error("Write file error", e);
						if (error != 0) {
							// выход в случае наличия ошибки
							logger.error("Stop checking because of error " + e.getMessage() + " on attempt " + loopCount + " of " + attemptCount);
							break;
						}
					}
				}
				
				// тест формирования файла запроса на сертификат (CSR) для открытого ключа (в формате PKCS#10)
				logger.info("Trying to create CSR for: " + rsaPublicKey.getLabel() + " with id " + rsaPublicKey.getId());
				List<Byte> csrList = new ArrayList<>();
				
				// The subject is a flat list read as name and value pairs, here two pairs.
				List<String> subject = new ArrayList<>();
				subject.add("CN");
				subject.add("Test User");
				subject.add("emailAddress");
				subject.add("test.user@mail.example");
	
				List<String> challengePassword = new ArrayList<>();
				challengePassword.add("challengePassword");
				challengePassword.add("123");
				
				// The extensions are laid out in groups of three: name, value, and a "1" or "0"
				// flag; three groups give nine entries.
				List<String> extensions = new ArrayList<>();
				extensions.add("keyUsage");
				extensions.add("digitalSignature,keyEncipherment");
				extensions.add("1");
				extensions.add("subjectAltName");
				extensions.add("DNS:token.example");
				extensions.add("1");
				extensions.add("extendedKeyUsage");
				extensions.add("1.3.6.1.4.1.311.20.2.2");
				extensions.add("0");
					
				// The public key's hex-decoded ID is passed for both ID parameters, so the CSR is
				// made for the pair that shares that ID.
				error = pkcs11wrapper.createCSRWrap(null, libName, "12345678".getBytes(), HexUtils.decodeHex(rsaPublicKey.getId()), HexUtils.decodeHex(rsaPublicKey.getId()), 
						subject.toArray(new String[0]), challengePassword.toArray(new String[0]), 
						extensions.toArray(new String[0]), csrList);
				
				logger.info("createCSRWrap result: " + error
						+ " buffer size: " + csrList.size());
				
				if (error != 0) {
					// выход в случае наличия ошибки
					logger.error("Stop checking because of error " + error + " on attempt " + loopCount + " of " + attemptCount);
					break;
				}
				
				if (!csrList.isEmpty()) {
					try (FileOutputStream fos = new FileOutputStream(
								"testcsr.csr")) {

						for (int j = 0; j < csrList.size(); j++) {
							fos.write(csrList.get(j));
						}

						logger.info("CSR saved to testcsr.csr");
					} catch (Exception e) {
						logger.error("Write file error", e);
						if (error != 0) {
							// выход в случае наличия ошибки
							logger.error("Stop checking because of error " + e.getMessage() + " on attempt " + loopCount + " of " + attemptCount);
							break;
						}
					}
				}
			}
			
			// если найден открытый ключ ГОСТ - формируем запрос
			if (gostPublicKey != null && (TerminalUtils.getCardTypeByATR(ATR) == CardType.GOST_PKCS12 ||
					TerminalUtils.getCardTypeByATR(ATR) == CardType.GOST)) {
				
				// тест формирования файла запроса на сертификат (CSR) для открытого ключа (в формате PKCS#10)
				logger.info("Trying to create GOST CSR for: " + gostPublicKey.getLabel() + " with id " + gostPublicKey.getId());
				
				// The GOST CSR block repeats the RSA one apart from the subject name, the key and
				// the output file name.
				List<Byte> csrList = new ArrayList<>();
				
				List<String> subject = new ArrayList<>();
				subject.add("CN");
				subject.add("Test User GOST"); // ГОСТ
				subject.add("emailAddress");
				subject.add("test.user@mail.example");
	
				List<String> challengePassword = new ArrayList<>();
				challengePassword.add("challengePassword");
				challengePassword.add("123");
				
				List<String> extensions = new ArrayList<>();
				extensions.add("keyUsage");
				extensions.add("digitalSignature,keyEncipherment");
				extensions.add("1");
				extensions.add("subjectAltName");
				extensions.add("DNS:token.example");
				extensions.add("1");
				extensions.add("extendedKeyUsage");
				extensions.add("1.3.6.1.4.1.311.20.2.2");
				extensions.add("0");
					
				error = pkcs11wrapper.createCSRWrap(null, libName, "12345678".getBytes(), HexUtils.decodeHex(gostPublicKey.getId()), HexUtils.decodeHex(gostPublicKey.getId()), 
						subject.toArray(new String[0]), challengePassword.toArray(new String[0]), 
						extensions.toArray(new String[0]), csrList);
				
				logger.info("createCSRWrap result: " + error
						+ " buffer size: " + csrList.size());
				
				if (error != 0) {
					// выход в случае наличия ошибки
					logger.error("Stop checking because of error " + error + " on attempt " + loopCount + " of " + attemptCount);
					break;
				}
				
				if (!csrList.isEmpty()) {
					try (FileOutputStream fos = new FileOutputStream(
								"testcsr_gost.csr")) {

						for (int j = 0; j < csrList.size(); j++) {
							fos.write(csrList.get(j));
						}

						logger.info("CSR saved to testcsr_gost.csr");
					} catch (Exception e) {
						logger.error("Write file error", e);
						if (error != 0) {
							// выход в случае наличия ошибки
							logger.error("Stop checking because of error " + e.getMessage() + " on attempt " + loopCount + " of " + attemptCount);
							break;
						}
					}
				}
			}
			
			// если имеются ключи и сертификат для RSA - выполняется тест подписи файлов форматах PKCS#7
			// тест подписи файла в формате PKCS#7		
			if (testRsaPrivateKey != null && testRsaCertificate != null) {
				
				// тест подписи файла в формате PKCS#7 присоединенная подпись
				logger.info("Trying to sign data in PKCS#7 format");
				// Runs only when both an imported RSA private key and a certificate sharing its ID
				// were found in the listing.
				List<Byte> signedDataBuffer = new ArrayList<>();
				
				error = pkcs11wrapper.pkcs7SignWrap(null, libName , "12345678".getBytes(), "SIGNDATA".getBytes(), HexUtils.decodeHex(testRsaPrivateKey.getId()), HexUtils.decodeHex(testRsaCertificate.getId()), null, 0, signedDataBuffer);
				
				// An expired test certificate only changes the log message here; the status is
				// still nonzero and stops the run below.
				if (error == SIGN_EXPIRED_CERT_ERROR) {
					logger.info("pkcs7SignWrap certificate has expired and can't be used for sign");
				} else {
					logger.info("pkcs7SignWrap result: " + error + " buffer size: " + signedDataBuffer.size());
				}
				
				if (error != 0) {
					// выход в случае наличия ошибки
					logger.error("Stop checking because of error " + error + " on attempt " + loopCount + " of " + attemptCount);
					break;
				}
				
				if (!signedDataBuffer.isEmpty()) {
					try (FileOutputStream fos = new FileOutputStream(
								"signedData.p7")) {

						for (int j = 0; j < signedDataBuffer.size(); j++) {
							fos.write(signedDataBuffer.get(j));
						}

						logger.info("Signed data saved to signedData.p7");
					} catch (Exception e) {
						logger.error("Write file error", e);
						if (error != 0) {
							// выход в случае наличия ошибки
							logger.error("Stop checking because of error " + e.getMessage() + " on attempt " + loopCount + " of " + attemptCount);
							break;
						}
					}
				}
				
				// тест проверки подписи файла в формате PKCS#7 присоединенная подпись
				logger.info("Trying to verify data in PKCS#7 format");
				
				// The List<Byte> is copied into a byte array because pkcs7VerifyWrap takes byte[].
				byte[] signedData = new byte[signedDataBuffer.size()];
				for (int j = 0; j < signedDataBuffer.size(); j++) {
					signedData[j] = signedDataBuffer.get(j);
				}
				
				// A null data argument is passed for the attached form, so the signed structure
				// alone is checked; the result is only logged and never stops the run.
				error = pkcs11wrapper.pkcs7VerifyWrap(libName, signedData, null);
				logger.info("pkcs7VerifyWrap result: " + error);				
										
				
				// тест подписи файла в формате PKCS#7 detached		
				logger.info("Trying to sign data in PKCS#7 format detached");
				List<Byte> detachedSignedDataBuffer = new ArrayList<>();
				
				// This call differs from the attached one only in the 64L argument instead of 0,
				// which selects the detached output logged below.
				error = pkcs11wrapper.pkcs7SignWrap(null, libName , "12345678".getBytes(), "SIGNDATA".getBytes(), HexUtils.decodeHex(testRsaPrivateKey.getId()), HexUtils.decodeHex(testRsaCertificate.getId()), null, 64L, detachedSignedDataBuffer);
				
				if (error == SIGN_EXPIRED_CERT_ERROR) {
					logger.info("pkcs7SignWrap certificate has expired and can't be used for sign");
				} else {
					logger.info("pkcs7SignWrap result: " + error + " buffer size: " + detachedSignedDataBuffer.size());
				}
				
				if (error != 0) {
					// выход в случае наличия ошибки
					logger.error("Stop checking because of error " + error + " on attempt " + loopCount + " of " + attemptCount);
					break;
				}
				
				if (!detachedSignedDataBuffer.isEmpty()) {
					try (FileOutputStream fos = new FileOutputStream(
								"signedData2.p7")) {

						for (int j = 0; j < detachedSignedDataBuffer.size(); j++) {
							fos.write(detachedSignedDataBuffer.get(j));
						}

						logger.info("Signed data saved to signedData2.p7");
					} catch (Exception e) {
						logger.error("Write file error", e);
						if (error != 0) {
							// выход в случае наличия ошибки
							logger.error("Stop checking because of error " + e.getMessage() + " on attempt " + loopCount + " of " + attemptCount);
							break;
						}
					}
				}
				
				// тест проверки подписи файла в формате PKCS#7 отсоединенная подпись
				logger.info("Trying to verify data in PKCS#7 format detached");				
				
				byte[] detachedSignedData = new byte[detachedSignedDataBuffer.size()];
				for (int j = 0; j < detachedSignedDataBuffer.size(); j++) {
					detachedSignedData[j] = detachedSignedDataBuffer.get(j);
				}
				
				// For the detached check the original "SIGNDATA" bytes are supplied, since they
				// are not inside the signature.
				error = pkcs11wrapper.pkcs7VerifyWrap(libName, detachedSignedData, "SIGNDATA".getBytes());
				logger.info("pkcs7VerifyWrap result: " + error);				
				
			}
			
			// тест подписи файла в формате PKCS#7
			if (testGostPrivateKey != null && testGostCertificate != null && (TerminalUtils.getCardTypeByATR(ATR) == CardType.GOST_PKCS12 ||
					TerminalUtils.getCardTypeByATR(ATR) == CardType.GOST)) {
				
				// тест подписи файла в формате PKCS#7 присоединенная подпись
				logger.info("Trying to sign data in PKCS#7 format GOST cert");
				// Runs only on GOST card types when an imported GOST private key and a certificate
				// sharing its ID were found.
				List<Byte> signedDataBuffer = new ArrayList<>();
				
				error = pkcs11wrapper.pkcs7SignWrap(null, libName , "12345678".getBytes(), "SIGNDATA-GOST".getBytes(), HexUtils.decodeHex(testGostPrivateKey.getId()), HexUtils.decodeHex(testGostCertificate.getId()), null, 0, signedDataBuffer);
				
				if (error == SIGN_EXPIRED_CERT_ERROR) {
					logger.info("pkcs7SignWrap certificate has expired and can't be used for sign");
				} else {
					logger.info("pkcs7SignWrap result: " + error + " buffer size: " + signedDataBuffer.size());
				}
				
				if (error != 0) {
					// выход в случае наличия ошибки
					logger.error("Stop checking because of error " + error + " on attempt " + loopCount + " of " + attemptCount);
					break;
				}
				
				if (!signedDataBuffer.isEmpty()) {
					try (FileOutputStream fos = new FileOutputStream(
								"signedData_gost.p7")) {

						for (int j = 0; j < signedDataBuffer.size(); j++) {
							fos.write(signedDataBuffer.get(j));
						}

						logger.info("Signed data saved to signedData_gost.p7");
					} catch (Exception e) {
						logger.error("Write file error", e);
						if (error != 0) {
							// выход в случае наличия ошибки
							logger.error("Stop checking because of error " + e.getMessage() + " on attempt " + loopCount + " of " + attemptCount);
							break;
						}
					}
				}
				
				// тест проверки подписи файла в формате PKCS#7 присоединенная подпись
				logger.info("Trying to verify data in PKCS#7 format GOST");
				
				byte[] signedData = new byte[signedDataBuffer.size()];
				for (int j = 0; j < signedDataBuffer.size(); j++) {
					signedData[j] = signedDataBuffer.get(j);
				}
				
				error = pkcs11wrapper.pkcs7VerifyWrap(libName, signedData, null);
				logger.info("pkcs7VerifyWrap result: " + error);
										
				
								
				// тест подписи файла в формате PKCS#7 detached		
				logger.info("Trying to sign data in PKCS#7 format detached GOST");
				List<Byte> detachedSignedDataBuffer = new ArrayList<>();
				
				// As in the RSA block, 64L instead of 0 gives the detached signature.
				error = pkcs11wrapper.pkcs7SignWrap(null, libName , "12345678".getBytes(), "SIGNDATA-GOST".getBytes(), HexUtils.decodeHex(testGostPrivateKey.getId()), HexUtils.decodeHex(testGostCertificate.getId()), null, 64L, detachedSignedDataBuffer);
				
				if (error == SIGN_EXPIRED_CERT_ERROR) {
					// Unlike the other three signing steps, the expired case here is logged at
					// error level.
					logger.error("pkcs7SignWrap certificate has expired and can't be used for sign");
				} else {
					logger.info("pkcs7SignWrap result: " + error + " buffer size: " + detachedSignedDataBuffer.size());
				}
				
				if (error != 0) {
					// выход в случае наличия ошибки
					logger.error("Stop checking because of error " + error + " on attempt " + loopCount + " of " + attemptCount);
					break;
				}
				
				if (!detachedSignedDataBuffer.isEmpty()) {
					try (FileOutputStream fos = new FileOutputStream(
								"signedData2_gost.p7")) {

						for (int j = 0; j < detachedSignedDataBuffer.size(); j++) {
							fos.write(detachedSignedDataBuffer.get(j));
						}

						logger.info("Signed data saved to signedData2_gost.p7");
					} catch (Exception e) {
						logger.error("Write file error", e);
						if (error != 0) {
							// выход в случае наличия ошибки
							logger.error("Stop checking because of error " + e.getMessage() + " on attempt " + loopCount + " of " + attemptCount);
							break;
						}
					}
				}
				
				// тест проверки подписи файла в формате PKCS#7 отсоединенная подпись
				logger.info("Trying to verify data in PKCS#7 format detached GOST");				
				
				byte[] detachedSignedData = new byte[detachedSignedDataBuffer.size()];
				for (int j = 0; j < detachedSignedDataBuffer.size(); j++) {
					detachedSignedData[j] = detachedSignedDataBuffer.get(j);
				}
				
				// The detached GOST signature is verified against the same "SIGNDATA-GOST" bytes
				// that were signed.
				error = pkcs11wrapper.pkcs7VerifyWrap(libName, detachedSignedData, "SIGNDATA-GOST".getBytes());
				logger.info("pkcs7VerifyWrap result: " + error);	
						
				
			}
			
			// The PIN is changed and then restored within the attempt, because the PUK steps,
			// cleanCardWrap and the next attempt all pass the default PIN.
			logger.info("Try to change PIN");
			// изменение PIN-кода 
			error = pkcs11wrapper.setPinWrap(null, libName,
					"12345678".getBytes(), "11111111".getBytes());
			logger.info("setPinWrap result: " + error);
			if (error != 0) {
				// выход в случае наличия ошибки
				logger.error("Stop checking because of error " + error + " on attempt " + loopCount + " of " + attemptCount);
				break;
			}

			// возврат PIN-кода по умолчанию
			logger.info("Try to change PIN back to default");
			// If this restore fails, the break leaves the token with the changed PIN.
			error = pkcs11wrapper.setPinWrap(null, libName,
					"11111111".getBytes(), "12345678".getBytes());
			logger.info("setPinWrap result: " + error);
			if (error != 0) {
				// выход в случае наличия ошибки
				logger.error("Stop checking because of error " + error + " on attempt " + loopCount + " of " + attemptCount);
				break;
			}
			
			// изменение PUK-кода 
			logger.info("Try to change PUK");
			// The PUK is changed from and back to the same two values as the PIN.
			error = pkcs11wrapper.setPukWrap(null, libName,
					"12345678".getBytes(), "11111111".getBytes());
			logger.info("setPukWrap result: " + error);
			if (error != 0) {
				// выход в случае наличия ошибки
				logger.error("Stop checking because of error " + error + " on attempt " + loopCount + " of " + attemptCount);
				break;
			}

			// возврат PUK-кода по умолчанию
			logger.info("Try to change PUK back to default");
			error = pkcs11wrapper.setPukWrap(null, libName,
					"11111111".getBytes(), "12345678".getBytes());
			logger.info("setPukWrap result: " + error);
			// результат не проверяется

			logger.info("Cleaning card");
			// очистка карты
			error = pkcs11wrapper.cleanCardWrap(null, libName, "12345678"
					.getBytes());
			// Cleaning uses the default PIN, which is why the PIN had to be restored first; a
			// failure here ends the run.
			logger.info("cleanCardWrap result: " + error);
			if (error != 0) {
				// выход в случае наличия ошибки
				logger.error("Stop checking because of error " + error + " on attempt " + loopCount + " of " + attemptCount);
				break;
			}
				
			// The cast applies to the millisecond difference before dividing, so whole seconds are
			// truncated; for example 12345 ms logs as 12 seconds.
			logger.info("End attempt " + loopCount + " of " + attemptCount + ". Duration " + ((int) (System.currentTimeMillis() - time1) / 1000) + " seconds.");
			logger.info("======================================================================================");
			logger.info("======================================================================================");
			
		} //while

		// Reached after all attempts finish or after any break; loopCount includes the attempt
		// that stopped the run.
		logger.info("End cheking. " + loopCount + " were perfomed for " + ((int) (System.currentTimeMillis() - startTime) / 1000) + " seconds.");
		
	}

}
