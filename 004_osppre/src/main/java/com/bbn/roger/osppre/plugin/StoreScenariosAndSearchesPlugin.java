package com.bbn.roger.osppre.plugin;

import com.bbn.roger.annotation.Plugin;
import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.metsci.osppre.api.LostPersonInstance;
import com.metsci.osppre.api.OsppreApiUtils;
import com.metsci.osppre.search.SearchInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility plugin that keeps the lost person instances (LPIs) of this gateway and their searches,
 * for the plugins that name it in "search storage plugin name". Each LPI has a lock that one
 * request at a time holds while it changes the LPI.
 */
@Plugin(author = "Example Project Group",
        description = "Keeps lost person instances and their searches for other plugins")
public class StoreScenariosAndSearchesPlugin implements com.bbn.roger.plugin.Plugin {

    private static final Logger LOGGER = LoggerFactory.getLogger(StoreScenariosAndSearchesPlugin.class);

    public static final String MISSION_PACKAGE_DIR = "mission package dir";

    private static final Set<AttributeDescription> CONFIG_ATTRS = new HashSet<>();

    static {
        CONFIG_ATTRS.add(new AttributeDescription(MISSION_PACKAGE_DIR,
                "directory holding the mission packages made for LPIs (default: missionPackages)", false,
                String.class, false));
    }

    private final Map<UUID, LostPersonInstance> lostPersonInstances = new ConcurrentHashMap<>();
    private final Map<UUID, Map<UUID, SearchInfo>> searches = new ConcurrentHashMap<>();
    private final Map<UUID, ReentrantReadWriteLock> locks = new ConcurrentHashMap<>();
    private String missionPackageDir = "missionPackages";
    private ObjectMapper mapper;

    @Override
    public Set<AttributeDescription> getConfigurationAttributes() {
        return CONFIG_ATTRS;
    }

    @Override
    public void configure(Map<String, Object> values, PluginContext context) throws InsufficientConfigurationException {
        if (values.containsKey(MISSION_PACKAGE_DIR)) {
            missionPackageDir = (String) values.get(MISSION_PACKAGE_DIR);
        }
    }

    @Override
    public void initialize() throws RogerInstantiationException {
        mapper = OsppreApiUtils.buildObjectMapper();
    }

    /**
     * Stores a new LPI, or replaces the stored one with the same id.
     */
    public void updateLostPersonInstance(LostPersonInstance lpi) throws IOException {
        locks.putIfAbsent(lpi.getId(), new ReentrantReadWriteLock());
        searches.putIfAbsent(lpi.getId(), new ConcurrentHashMap<>());
        lostPersonInstances.put(lpi.getId(), lpi);
    }

    /**
     * @return the LPI, or null if there is none with the id
     */
    public LostPersonInstance getLostPersonInstance(UUID lpiId) throws IOException {
        return lpiId == null ? null : lostPersonInstances.get(lpiId);
    }

    /**
     * Deletes the LPI and its searches.
     *
     * @return whether there was such an LPI
     */
    public boolean removeLostPersonInstance(UUID lpiId) {
        searches.remove(lpiId);
        locks.remove(lpiId);
        return lostPersonInstances.remove(lpiId) != null;
    }

    public Set<UUID> getAllLPIIDs() {
        return new HashSet<>(lostPersonInstances.keySet());
    }

    /**
     * Takes the write lock of the LPI for the calling thread, which must unlock it.
     *
     * @return the locked lock, or null if there is no such LPI
     * @throws ConcurrentModificationException another request holds the lock
     */
    public ReentrantReadWriteLock.WriteLock getWriteLockForLostPersonInstance(UUID lpiId) {
        ReentrantReadWriteLock lock = lpiId == null ? null : locks.get(lpiId);
        if (lock == null) {
            return null;
        }
        if (!lock.writeLock().tryLock()) {
            throw new ConcurrentModificationException("Lost person instance " + lpiId + " is being changed");
        }
        return lock.writeLock();
    }

    public void storeSearch(UUID lpiId, SearchInfo searchInfo) throws IOException {
        Map<UUID, SearchInfo> lpiSearches = searches.get(lpiId);
        if (lpiSearches == null) {
            throw new IOException("No lost person instance " + lpiId);
        }
        lpiSearches.put(searchInfo.getSearchId(), searchInfo);
    }

    public void removeSearch(UUID lpiId, UUID searchId) {
        Map<UUID, SearchInfo> lpiSearches = searches.get(lpiId);
        if (lpiSearches != null) {
            lpiSearches.remove(searchId);
        }
    }

    public List<SearchInfo> getSearches(UUID lpiId) {
        Map<UUID, SearchInfo> lpiSearches = searches.get(lpiId);
        return lpiSearches == null ? new ArrayList<>() : new ArrayList<>(lpiSearches.values());
    }

    /**
     * @return {"searches": [...]} with the LPI's searches
     */
    public String readJsonForAllSearches(UUID lpiId) throws IOException {
        ObjectNode node = mapper.createObjectNode();
        node.set("searches", mapper.valueToTree(getSearches(lpiId)));
        return mapper.writeValueAsString(node);
    }

    /**
     * @return {"lostPersonInstances": [...]} with the metadata of every LPI
     */
    public String getMetadataForAllLPIsAsJson() {
        ObjectNode node = mapper.createObjectNode();
        ArrayNode list = node.putArray("lostPersonInstances");
        for (LostPersonInstance lpi : lostPersonInstances.values()) {
            list.add(mapper.valueToTree(lpi.getMetadata()));
        }
        try {
            return mapper.writeValueAsString(node);
        } catch (IOException e) {
            LOGGER.error("Unable to write LPI metadata", e);
            return null;
        }
    }

    /**
     * @return the name of the newest file in the mission package directory whose name holds the
     *         LPI id, or null if there is none
     */
    public String getLatestMPforLPI(String lpiId) {
        File[] files = new File(missionPackageDir).listFiles((dir, name) -> name.contains(lpiId));
        if (files == null || files.length == 0) {
            return null;
        }
        File latest = files[0];
        for (File file : files) {
            if (file.lastModified() > latest.lastModified()) {
                latest = file;
            }
        }
        return latest.getName();
    }
}
