/*
 * Checks the category config service against srm_param rows. Org rows override the global row,
 * orgs without their own rows fall back to it, and no rows at all mean the flag is off with no
 * level.
 */
package kd.scm.srm.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.store.MemoryStore;

class SrmCategoryConfigServiceTest {

    private final SrmCategoryConfigService service = new SrmCategoryConfigService();

    @Test
    void orgSettingOverGlobal() {
        MemoryStore.clear();
        // The global row is true with level 1. Org 100 overrides both with false and level 2. Org
        // 200 has no rows of its own.
        MemoryStore.load("{bos_org:[{id:100},{id:200}],srm_param:[{org:0,key:'categoryconfig',value:'true'},"
                + "{org:0,key:'categoryconfiglevel',value:'1'},{org:100,key:'categoryconfig',value:'false'},"
                + "{org:100,key:'categoryconfiglevel',value:'2'}]}");
        assertTrue(service.isCategoryConfig());
        assertEquals("1", service.getCategoryConfigLevel());
        assertFalse(service.isCategoryConfig(100L));
        assertEquals("2", service.getCategoryConfigLevel(100L));
        assertTrue(service.isCategoryConfig(200L));
        assertEquals("1", service.getCategoryConfigLevel(200L));
        // The org-row variants use the row's id, so org 100's row reads false and org 200's row
        // reads the global level 1.
        assertFalse(service.isCategory(MemoryStore.get("bos_org", 100L)));
        assertEquals("1", service.getCategoryLeve(MemoryStore.get("bos_org", 200L)));
    }

    @Test
    void noSettingIsOff() {
        MemoryStore.clear();
        assertFalse(service.isCategoryConfig(100L));
        assertNull(service.getCategoryConfigLevel(100L));
        // A null org row is looked up as a null org id and still reads as off.
        assertFalse(service.isCategory(null));
    }
}
