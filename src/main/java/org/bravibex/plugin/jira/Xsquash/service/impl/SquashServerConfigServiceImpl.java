/*
 * Persists SquashTM server connections in Active Objects and keeps each password or token
 * encrypted with AES-GCM. Writes go through doSaveSquashServerConfig, which stores either login
 * with password or token alone, chosen by AuthenticationModeResolver. The stored value is the
 * prefix plus Base64 of IV followed by ciphertext. Single-config reads go through
 * buildSquashServerConfig, which decrypts; a value without the prefix is taken as plain Base64. A
 * project key resolves in two steps: project config, then its server uuid parsed as this table's
 * ID. The AES key is loaded from Jira home on first use and cached under a lock.
 */
package org.bravibex.plugin.jira.Xsquash.service.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.config.util.JiraHome;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.inject.Inject;
import javax.inject.Named;

import net.java.ao.Query;

import org.bravibex.plugin.jira.Xsquash.domain.activeObject.SquashServerConfigActiveObject;
import org.bravibex.plugin.jira.Xsquash.domain.model.jira.ProjectConfig;
import org.bravibex.plugin.jira.Xsquash.domain.model.jira.SquashServerConfig;
import org.bravibex.plugin.jira.Xsquash.service.SquashProjectConfigService;
import org.bravibex.plugin.jira.Xsquash.service.SquashServerConfigService;
import org.bravibex.plugin.jira.Xsquash.util.AuthenticationModeResolver;

@Named
public class SquashServerConfigServiceImpl implements SquashServerConfigService {
	
    /** Marks a credential encrypted with the key below; a value without it is Base64 as stored before. */
    private static final String ENCRYPTED_PREFIX = "aes:";
    /** The AES key, in the Jira home and so outside the database that holds the credentials. */
    private static final String CREDENTIALS_KEY_FILE = "xsquash-credentials.key";
    /**
     * The 12-byte GCM nonce. Decoding splits stored bytes at this offset, so changing it makes
     * every existing encrypted value unreadable.
     */
    private static final int IV_LENGTH = 12;

    private final ActiveObjects ao;
    private final SquashProjectConfigService pService;
    private final JiraHome jiraHome;
    /**
     * Null until credentialsKey() first runs, then the same key serves every encode and decode.
     */
    private SecretKey credentialsKey;

    @Inject
    public SquashServerConfigServiceImpl(@ComponentImport ActiveObjects ao, SquashProjectConfigService pService, @ComponentImport JiraHome jiraHome) {
        this.ao = ao;
        this.pService = pService;
        this.jiraHome = jiraHome;
    }

    @Override
    public List<SquashServerConfig> getAllSquashServerConfig() {
        List<SquashServerConfig> sqConfigList = new ArrayList<>();
        for (SquashServerConfigActiveObject sqConfigAo : ao.find(SquashServerConfigActiveObject.class)) {
            // Unlike the single-config reads, this list passes login, password and token as
            // stored, so password and token stay in their encoded form.
            SquashServerConfig config = new SquashServerConfig(String.valueOf(sqConfigAo.getID()),
            		sqConfigAo.getSquashURL(), sqConfigAo.getSquashServerNameInJira(), sqConfigAo.getJiraServerNameInSquash(),
            		sqConfigAo.getLogin(), sqConfigAo.getPassword(), sqConfigAo.getToken());
            sqConfigList.add(config);
        }
        // Orders servers by their Jira-side name, ignoring case, so "alpha" comes before "Beta".
        sqConfigList.sort((a, b) -> a.getSquashServerNameInJira().compareToIgnoreCase(b.getSquashServerNameInJira()));
        return sqConfigList;
    }

    @Override
    public SquashServerConfig getSquashServerConfigById(String id) {
        // An ID with no row makes [0] throw ArrayIndexOutOfBoundsException, and a non-numeric ID
        // makes parseInt throw NumberFormatException.
        SquashServerConfigActiveObject sqConfigAo = ao.find(SquashServerConfigActiveObject.class,
        		Query.select().where("ID = ?", Integer.parseInt(id)))[0];
        return buildSquashServerConfig(sqConfigAo);
    }

    @Override
    public SquashServerConfig getSquashServerConfigByJiraProjectKey(String pKey) {
    	// Throws ProjectConfigException when the project has no Xsquash config, as the project
    	// config service does for an absent key.
    	ProjectConfig projectConfig = pService.getSquashProjectConfigByProjectKey(pKey);
    	SquashServerConfigActiveObject sqConfigAo = ao.find(SquashServerConfigActiveObject.class,
        		Query.select().where("ID = ?", Integer.parseInt(projectConfig.getServerUuid())))[0];
    	return buildSquashServerConfig(sqConfigAo);
    }

    private SquashServerConfig buildSquashServerConfig(SquashServerConfigActiveObject sqConfigAo) {
        // A non-empty token wins: token mode is chosen even if a login is also stored, and only
        // the token is decrypted.
        if (sqConfigAo.getToken() != null && !sqConfigAo.getToken().isEmpty()) {
            return new SquashServerConfig(String.valueOf(sqConfigAo.getID()), sqConfigAo.getSquashURL(), 
                    sqConfigAo.getSquashServerNameInJira(), sqConfigAo.getJiraServerNameInSquash(), decodeGivenPassword(sqConfigAo.getToken()));
        } else {
            return new SquashServerConfig(String.valueOf(sqConfigAo.getID()), sqConfigAo.getSquashURL(), 
                    sqConfigAo.getSquashServerNameInJira(), sqConfigAo.getJiraServerNameInSquash(), sqConfigAo.getLogin(), decodeGivenPassword(sqConfigAo.getPassword()));
        }
    }

    @Override
    public SquashServerConfig saveSquashServerConfig(SquashServerConfig config, Boolean encodePassword) {
    	SquashServerConfigActiveObject sqConfigAo = ao.create(SquashServerConfigActiveObject.class);
    	return doSaveSquashServerConfig(config, encodePassword, sqConfigAo);
    }
    
    @Override
    public SquashServerConfig updateSquashServerConfig(SquashServerConfig config, Boolean encodePassword) {
    	SquashServerConfigActiveObject sqConfigAo = ao.find(SquashServerConfigActiveObject.class,
        		Query.select().where("ID = ?", Integer.parseInt(config.getId())))[0];
    	return doSaveSquashServerConfig(config, encodePassword, sqConfigAo);
    }

	private SquashServerConfig doSaveSquashServerConfig(SquashServerConfig config, Boolean encodePassword,
			SquashServerConfigActiveObject sqConfigAo) {
		sqConfigAo.setSquashURL(config.getSquashURL());
        sqConfigAo.setSquashServerNameInJira(config.getSquashServerNameInJira());
        sqConfigAo.setJiraServerNameInSquash(config.getJiraServerNameInSquash());

        if (AuthenticationModeResolver.isBasicAuth(config)) {
            sqConfigAo.setLogin(config.getLogin());
            // When encodePassword is true, the password is taken as plaintext. Otherwise it is
            // taken as already stored (for example a value returned by an earlier save),
            // decrypted, and encrypted again with a fresh IV. This also turns an older
            // plain-Base64 value into an "aes:" one.
            sqConfigAo.setPassword(encodeGivenPassword(Boolean.TRUE.equals(encodePassword) ? config.getPassword() : decodeGivenPassword(config.getPassword())));
            // Clearing the token matters because buildSquashServerConfig picks token mode whenever
            // a token is present.
            sqConfigAo.setToken(null);
        } else if (AuthenticationModeResolver.isTokenAuth(config)){
            sqConfigAo.setLogin(null);
            sqConfigAo.setPassword(null);
            // The token is always taken as plaintext; the encodePassword flag does not apply in
            // this branch.
            sqConfigAo.setToken(encodeGivenPassword(config.getToken()));
        } else {
        	// Thrown before save(), so the field changes above are not saved by this call.
        	throw new IllegalArgumentException("There is an issue with the authentication mode, "
        			+ "please check this is either token auth or basic auth.");
        }
        
        sqConfigAo.save();

        // The returned config carries the encrypted password or token as stored, not plaintext.
        // Passing it back to update with encodePassword false decrypts it and encrypts it again.
        if (AuthenticationModeResolver.isBasicAuth(config)) {
            return new SquashServerConfig(String.valueOf(sqConfigAo.getID()), sqConfigAo.getSquashURL(), sqConfigAo.getSquashServerNameInJira(), 
            		sqConfigAo.getJiraServerNameInSquash(), sqConfigAo.getLogin(), sqConfigAo.getPassword());
        } else {
            return new SquashServerConfig(String.valueOf(sqConfigAo.getID()), sqConfigAo.getSquashURL(), sqConfigAo.getSquashServerNameInJira(), 
            		sqConfigAo.getJiraServerNameInSquash(), sqConfigAo.getToken());
        }
	}

    @Override
    public void deleteSquashServerConfig(String id) {
    	// Deletes only the server row. Project configs whose server uuid points to it are not
    	// touched here.
    	ao.deleteWithSQL(SquashServerConfigActiveObject.class, "ID = ?", Integer.parseInt(id));
    }
    
    @Override
    public boolean isServerNameAlreadyExist(String squashServerName) {
        SquashServerConfigActiveObject[] sqConfigAo = ao.find(SquashServerConfigActiveObject.class,
        		Query.select().where("SQUASH_SERVER_NAME_IN_JIRA = ?", squashServerName));
        return !(sqConfigAo.length == 0);
    }

    private String encodeGivenPassword(String password) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A fresh random IV for each call means the same password yields a different stored
            // string every time.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // A 128-bit authentication tag is appended to the ciphertext; decoding checks it with
            // the same tag length.
            cipher.init(Cipher.ENCRYPT_MODE, credentialsKey(), new GCMParameterSpec(128, iv));
            byte[] encrypted = cipher.doFinal(password.getBytes(StandardCharsets.UTF_8));
            // For a 2-byte password the ciphertext is 2 + 16 tag bytes, with 12 IV bytes in front:
            // 30 bytes become 40 Base64 characters, or 44 with the prefix.
            return ENCRYPTED_PREFIX + Base64.getEncoder().encodeToString(ByteBuffer.allocate(IV_LENGTH + encrypted.length).put(iv).put(encrypted).array());
        } catch (GeneralSecurityException | IOException e) {
            throw new IllegalStateException("The SquashTM credentials could not be encrypted.", e);
        }
    }

    private String decodeGivenPassword(String password) {
        // Values without the prefix are plain Base64 of UTF-8 and are returned without any
        // decryption.
        if (!password.startsWith(ENCRYPTED_PREFIX)) {
            return new String(Base64.getDecoder().decode(password), StandardCharsets.UTF_8);
        }
        try {
            byte[] stored = Base64.getDecoder().decode(password.substring(ENCRYPTED_PREFIX.length()));
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The IV is read from the first 12 stored bytes. doFinal checks the tag, so a changed
            // value or a different key raises AEADBadTagException, which becomes an
            // IllegalStateException here.
            cipher.init(Cipher.DECRYPT_MODE, credentialsKey(), new GCMParameterSpec(128, stored, 0, IV_LENGTH));
            return new String(cipher.doFinal(stored, IV_LENGTH, stored.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IOException e) {
            throw new IllegalStateException("The SquashTM credentials could not be decrypted.", e);
        }
    }

    /** Read, or created, on first use and then kept: every server config read decodes. */
    private synchronized SecretKey credentialsKey() throws GeneralSecurityException, IOException {
        if (credentialsKey == null) {
            // The key file sits directly in the Jira home directory.
            Path keyFile = jiraHome.getHome().toPath().resolve(CREDENTIALS_KEY_FILE);
            // A key is generated only when the file is absent. If the file is later replaced or
            // removed, every "aes:" value stored under the old key fails to decrypt.
            if (!Files.exists(keyFile)) {
                KeyGenerator generator = KeyGenerator.getInstance("AES");
                generator.init(256);
                Files.write(keyFile, generator.generateKey().getEncoded());
            }
            // The file's raw bytes are used as the key: 32 bytes for a key generated here.
            credentialsKey = new SecretKeySpec(Files.readAllBytes(keyFile), "AES");
        }
        return credentialsKey;
    }

}
