/*
 * Global, non-critical connection service whose get and put answer from the in-memory mockData
 * map, keyed by path, with no network and an empty init.
 */
package eye.service;

import eye.transfer.EyeRecord;
import eye.transfer.ServerConnectionService;
import eye.util.NamedMap;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class MockConnectionService extends ServerConnectionService {
    public Map<String, File> mockFiles = new HashMap<>();

    public NamedMap<EyeRecord> mockData = new NamedMap<>();

    public MockConnectionService() {
        setGlobalService(true);
    }

    @Override
    public String computeAddress() {
        return "Mock";
    }

    @Override
    public EyeRecord get(String path, Map<String, String> args) {
        // Readiness is checked only when assertions are on; put checks nothing.
        assert isReady();
        EyeRecord record = mockData.require(path);
        return record;
    }

    public EyeRecord getRecord(String path) {
        // Only the text after the last slash is the key: "a/b/op" looks up "op", and a path
        // without a slash (index -1) uses the whole path.
        int firstSlash = path.lastIndexOf("/");
        String op = path.substring(firstSlash + 1);
        return mockData.require(op);
    }

    @Override
    public boolean isCritical() {
        return false;
    }

    @Override
    public EyeRecord put(String path, String content, Map<String, String> args) {
        return mockData.require(path);
    }

    @Override
    protected void init() {

    }
}
