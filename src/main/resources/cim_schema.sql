-- Tables the investment reports read; each table carries its entity's name and each reference
-- is a foreign key to the referenced entity's id.
CREATE TABLE bos_org (id BIGINT PRIMARY KEY, name VARCHAR(100));
CREATE TABLE bd_bankcate (id BIGINT PRIMARY KEY, name VARCHAR(100));
CREATE TABLE bd_finorginfo (id BIGINT PRIMARY KEY, name VARCHAR(100), bank_cate BIGINT REFERENCES bd_bankcate(id));
CREATE TABLE bd_currency (id BIGINT PRIMARY KEY, name VARCHAR(50));
CREATE TABLE cim_investvarieties (id BIGINT PRIMARY KEY, name VARCHAR(100));
CREATE TABLE am_accountbank (id BIGINT PRIMARY KEY, bankaccountnumber VARCHAR(50));

CREATE TABLE cim_finsubscribe (
    id BIGINT PRIMARY KEY, billno VARCHAR(50), billstatus VARCHAR(1),
    org BIGINT REFERENCES bos_org(id), finorginfo BIGINT REFERENCES bd_finorginfo(id),
    investvarieties BIGINT REFERENCES cim_investvarieties(id), currency BIGINT REFERENCES bd_currency(id),
    finaccount VARCHAR(50), finaccountf7 BIGINT REFERENCES am_accountbank(id),
    productno VARCHAR(50), productname VARCHAR(100),
    amount DECIMAL(19, 2), surplusamount DECIMAL(19, 2), redeemamount DECIMAL(19, 2), totalamount DECIMAL(19, 2),
    futureamount DECIMAL(19, 2), buycopies DECIMAL(19, 2), surpluscopies DECIMAL(19, 2), redeemcopies DECIMAL(19, 2),
    iopv DECIMAL(19, 4), purchasedate DATE, valuedate DATE, expiredate DATE, cleardate DATE,
    basis VARCHAR(20), revenuetype VARCHAR(20), term INT, creator VARCHAR(50),
    redeemway VARCHAR(20), finservicestatus VARCHAR(20),
    tradechannel VARCHAR(20), bebankstatus VARCHAR(20), isrenewal BOOLEAN);

CREATE TABLE cim_redeem (
    id BIGINT PRIMARY KEY, billno VARCHAR(50), billstatus VARCHAR(1),
    finbillno BIGINT REFERENCES cim_finsubscribe(id), redeemway VARCHAR(20),
    amount DECIMAL(19, 2), copies DECIMAL(19, 2), iopv DECIMAL(19, 4), realrevenue DECIMAL(19, 2),
    redeemdate DATE, expiredate DATE,
    tradechannel VARCHAR(20), bebankstatus VARCHAR(20), isrenewal BOOLEAN);

CREATE TABLE cim_revenue (
    id BIGINT PRIMARY KEY, billno VARCHAR(50), billstatus VARCHAR(1),
    finbillno BIGINT REFERENCES cim_finsubscribe(id), datasource VARCHAR(20),
    basis VARCHAR(20), revenuetype VARCHAR(20), revenuedays INT, expiredate DATE,
    copies DECIMAL(19, 2), iopv DECIMAL(19, 4), revenueamount DECIMAL(19, 2), amount DECIMAL(19, 2));

-- Net values of a subscription's product by date.
CREATE TABLE cim_netvalue (
    id BIGINT PRIMARY KEY, finbillno BIGINT REFERENCES cim_finsubscribe(id), navdate DATE, iopv DECIMAL(19, 4));

-- Sub-account balances by date.
CREATE TABLE am_accountbalance (
    id BIGINT PRIMARY KEY, account BIGINT REFERENCES am_accountbank(id), currency BIGINT REFERENCES bd_currency(id),
    balancedate DATE, balance DECIMAL(19, 2));

-- Exchange rates: one unit of fromcurrency is worth rate units of tocurrency.
CREATE TABLE bd_exrate (
    id BIGINT PRIMARY KEY, fromcurrency BIGINT REFERENCES bd_currency(id), tocurrency BIGINT REFERENCES bd_currency(id),
    rate DECIMAL(19, 6));
