package com.zenvetix.resorthotel.ironsource;

public final class R {
}
