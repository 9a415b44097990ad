/*
 * Checks ConfigDao's single configuration record. Reading before any save raises the
 * not-initialised business error. Saving stores both secret keys passed through Encrypters.encode,
 * getConfig returns them decoded, and updateConfig replaces the URL and both keys. The saved row
 * is loaded directly by CONFIG_ID and ENTITY_NAME to see its stored form.
 */
package kd.ai.aicc.core.dao;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.ai.aicc.core.Constant;
import kd.ai.aicc.core.TestData;
import kd.ai.aicc.core.domain.Config;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.encrypt.Encrypters;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class ConfigDaoTest {

    @BeforeEach
    void setUp() {
        TestData.reset();
    }

    private static Config config(String url, String secret, String proxySecret) {
        Config c = new Config();
        c.setPublicCloudServerUrl(url);
        c.setSecretKey(secret);
        c.setProxyUserSecretKey(proxySecret);
        return c;
    }

    @Test
    void missingConfigIsReportedAsNotInitialised() {
        // setUp leaves no config row, so getConfig throws KDBizException carrying the message of
        // Constant's CONFIG_NOT_INIT_ERROR.
        KDBizException e = assertThrows(KDBizException.class, ConfigDao::getConfig);
        assertEquals(Constant.getCONFIG_NOT_INIT_ERROR().getMessage(), e.getMessage());
    }

    @Test
    void secretsAreStoredEncodedReadDecodedAndUpdated() {
        ConfigDao.saveConfig(config("http://cloud", "sk", "psk"));
        DynamicObject row = BusinessDataServiceHelper.loadSingle(ConfigDao.CONFIG_ID, ConfigDao.ENTITY_NAME);
        // The columns hold encoded values, so they equal Encrypters.encode of the plain keys, not
        // the keys themselves.
        assertEquals(Encrypters.encode("sk"), row.getString("secretkey"));
        assertEquals(Encrypters.encode("psk"), row.getString("usersecretkey"));
        Config read = ConfigDao.getConfig();
        assertEquals("http://cloud", read.getPublicCloudServerUrl());
        assertEquals("sk", read.getSecretKey());
        assertEquals("psk", read.getProxyUserSecretKey());
        // The update replaces all three fields of the existing record, and a fresh getConfig reads
        // the new values back decoded.
        ConfigDao.updateConfig(config("http://cloud2", "sk2", "psk2"));
        read = ConfigDao.getConfig();
        assertEquals("http://cloud2", read.getPublicCloudServerUrl());
        assertEquals("sk2", read.getSecretKey());
        assertEquals("psk2", read.getProxyUserSecretKey());
    }
}
