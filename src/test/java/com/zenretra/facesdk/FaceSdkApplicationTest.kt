/*
 * Robolectric test checking that FaceSdkApplication.init keeps the given application and debug
 * flag. It also checks that init sets the global idCardModuleType from a USB device attached
 * before the call.
 */
package com.zenretra.facesdk

import com.zenretra.facesdk.config.FaceSdkConfig
import com.zenretra.facesdk.icidconnection.idcard.IDCardModuleType
import com.zenretra.facesdk.icidconnection.idcard.idCardModuleType
import com.zenretra.facesdk.testsupport.attachUsb
import com.zenretra.facesdk.testsupport.usbDevice
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FaceSdkApplicationTest {

    @After
    fun tearDown() {
        // idCardModuleType is global, so it is reset to keep this test's detection result out of
        // later tests.
        idCardModuleType = IDCardModuleType.MODULE_TYPE_NOT_EXIST
    }

    @Test
    fun initKeepsTheConfigAndDetectsTheIDCardModuleAttachedAtStart() {
        idCardModuleType = IDCardModuleType.MODULE_TYPE_NOT_EXIST
        // The device is attached before init, so detection at start-up sees it. The test expects
        // it to be classified as MODULE_TYPE_ID_IC.
        attachUsb(usbDevice(6790, 29987, "USB2.0-Serial"))
        val application = RuntimeEnvironment.getApplication()

        FaceSdkApplication.instance().init(FaceSdkConfig(true, application))

        assertSame(application, globalApplication())
        assertTrue(FaceSdkApplication.instance().config.isDebug)
        assertEquals(IDCardModuleType.MODULE_TYPE_ID_IC, idCardModuleType)
    }
}
