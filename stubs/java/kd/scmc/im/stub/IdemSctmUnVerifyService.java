// Stand-in for the scmc/im (inventory) application's IdemSctmUnVerifyService: takes back from the outsourcing
// order lines the verified quantity of the in-bill lines it is sent (see IdemSctmVerifyService).
package kd.scmc.im.stub;

import java.math.BigDecimal;

public class IdemSctmUnVerifyService extends IdemSctmVerifyService {

    @Override
    protected BigDecimal sign() {
        return BigDecimal.ONE.negate();
    }
}
