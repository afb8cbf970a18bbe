package com.meldavik.vms.business.api;

import com.meldavik.vms.business.api.ProductInformation.ProductType;

import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Guards what only some products may do. The product this server runs as is set once at start
 * (by the ProductInformation component); a check waits for it, and answers whether it is one of
 * the products given.
 */
public final class LicensingGuard {
    private static final Logger LOG = LoggerFactory.getLogger(LicensingGuard.class);

    /** How long check(products) waits for the product to be known. */
    private static final long DEFAULT_WAIT_SECONDS = 5;

    private static final CompletableFuture<ProductType> PRODUCT = new CompletableFuture<>();

    private LicensingGuard() {
    }

    /**
     * Sets the product this server runs as; only the first call counts.
     */
    public static void setProductType(ProductType productType) {
        PRODUCT.complete(productType);
    }

    public static boolean check(ProductType... allowed) {
        return check(DEFAULT_WAIT_SECONDS, TimeUnit.SECONDS, allowed);
    }

    /**
     * False also when the product is not known within the timeout.
     */
    public static boolean check(long timeout, TimeUnit unit, ProductType... allowed) {
        try {
            return Arrays.asList(allowed).contains(PRODUCT.get(timeout, unit));
        } catch (TimeoutException e) {
            LOG.warn("Product type not known after {} {}", timeout, unit);
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        } catch (ExecutionException e) {
            return false;
        }
    }

    /**
     * Waits until the product is known and ends the program when it is not one of those given.
     */
    public static void checkWithExtremePrejudice(ProductType... allowed) {
        ProductType product = PRODUCT.join();
        if (!Arrays.asList(allowed).contains(product)) {
            LOG.error("This function is not licensed for {} (only {})", product, Arrays.toString(allowed));
            System.exit(-1);
        }
    }
}
