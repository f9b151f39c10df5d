package com.zenretra.facesdk.icidconnection.wiegand

import com.zenretra.facesdk.icidconnection.iccard.ICardRead

/**
 * Joins Wiegand writing and card reading, so one object can serve both roles.
 */
interface IESWiegand : IWiegandWrite, ICardRead {
}
