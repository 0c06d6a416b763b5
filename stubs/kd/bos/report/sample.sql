-- Sample data for the report host stand-in: two orgs, three institutions (two of one bank
-- category), two varieties, three sub-accounts, CNY and USD.
INSERT INTO bos_org VALUES (1, 'Org A'), (2, 'Org B');
INSERT INTO bd_bankcate VALUES (1, 'Alpha Bank');
INSERT INTO bd_finorginfo VALUES (10, 'Alpha Bank Shanghai', 1), (11, 'Alpha Bank Beijing', 1), (12, 'Beta Securities', NULL);
INSERT INTO bd_currency VALUES (1, 'CNY'), (2, 'USD');
INSERT INTO cim_investvarieties VALUES (20, 'Money fund'), (21, 'Wealth product');
INSERT INTO am_accountbank VALUES (101, 'ACC-101'), (102, 'ACC-102'), (103, 'ACC-103');
INSERT INTO bd_exrate VALUES (1, 2, 1, 7), (2, 1, 2, 0.14);

INSERT INTO cim_finsubscribe (id, billno, billstatus, org, finorginfo, investvarieties, currency, finaccount, finaccountf7,
    productno, productname, amount, surplusamount, redeemamount, totalamount, futureamount, buycopies, surpluscopies,
    redeemcopies, iopv, purchasedate, valuedate, expiredate, cleardate, term, creator, redeemway, finservicestatus,
    tradechannel, bebankstatus, isrenewal) VALUES
-- amount-redeemed: one audited and one unaudited redemption, audited and unaudited revenue bills
(1, 'FS-001', 'C', 1, 10, 20, 1, 'ACC-101', 101, 'P1', 'Deposit plan', 10000, 10000, 0, 0, 200, 0, 0, 0, 1,
    '2026-01-10', '2026-01-10', '2026-12-31', NULL, 355, 'ann', 'amount_redeem', 'subscribe_ing', 'offline', NULL, FALSE),
-- copies-redeemed, valued at its latest net value
(2, 'FS-002', 'C', 1, 11, 21, 1, 'ACC-102', 102, 'P2', 'Fund units', 12000, 12000, 0, 0, 0, 10000, 10000, 0, 1.2,
    '2026-01-20', '2026-01-20', NULL, NULL, NULL, 'ann', 'copies_redeem', 'subscribe_ing', 'offline', NULL, FALSE),
-- USD, online and confirmed, planned revenue on itself and no revenue bills
(3, 'FS-003', 'C', 2, 12, 20, 2, 'ACC-103', 103, 'P3', 'Dollar note', 5000, 5000, 0, 0, 100, 0, 0, 0, 1,
    '2026-03-05', '2026-03-05', '2026-09-05', NULL, 184, 'bob', 'amount_redeem', 'subscribe_ing', 'online', 'TS', FALSE),
-- online and not confirmed by the bank
(4, 'FS-004', 'C', 2, 12, 21, 1, 'ACC-103', 103, 'P4', 'Pending note', 2000, 2000, 0, 0, 0, 0, 0, 0, 1,
    '2026-04-01', '2026-04-01', NULL, NULL, NULL, 'bob', 'amount_redeem', 'subscribe_ing', 'online', 'TF', FALSE),
-- finished: redeemed whole and cleared
(5, 'FS-005', 'C', 1, 10, 20, 1, 'ACC-101', 101, 'P5', 'Short deposit', 1000, 0, 0, 0, 0, 0, 0, 0, 1,
    '2026-02-01', '2026-02-01', '2026-05-01', '2026-05-01', 89, 'ann', 'amount_redeem', 'subscribe_end', 'offline', NULL, FALSE),
-- not audited
(6, 'FS-006', 'A', 1, 10, 20, 1, 'ACC-101', 101, 'P6', 'Draft', 777, 777, 0, 0, 0, 0, 0, 0, 1,
    '2026-02-01', '2026-02-01', NULL, NULL, NULL, 'ann', 'amount_redeem', 'subscribe_ing', 'offline', NULL, FALSE),
-- online renewal not yet confirmed
(7, 'FS-007', 'C', 2, 11, 20, 1, 'ACC-102', 102, 'P7', 'Renewed deposit', 3000, 3000, 0, 0, 0, 0, 0, 0, 1,
    '2026-07-01', '2026-07-01', NULL, NULL, NULL, 'bob', 'amount_redeem', 'subscribe_ing', 'online', NULL, TRUE);

INSERT INTO cim_redeem (id, billno, billstatus, finbillno, redeemway, amount, copies, iopv, realrevenue, redeemdate,
    expiredate, tradechannel, bebankstatus, isrenewal) VALUES
(1, 'RD-001', 'C', 1, 'amount_redeem', 3000, 0, 1, 0, '2026-03-01', '2026-03-01', 'offline', NULL, FALSE),
(2, 'RD-002', 'B', 1, 'amount_redeem', 1000, 0, 1, 0, '2026-04-01', '2026-04-01', 'offline', NULL, FALSE),
(3, 'RD-003', 'C', 2, 'copies_redeem', 5200, 4000, 1.3, 400, '2026-06-10', '2026-06-10', 'offline', NULL, FALSE),
(4, 'RD-004', 'C', 5, 'amount_redeem', 1000, 0, 1, 0, '2026-05-01', '2026-05-01', 'offline', NULL, FALSE);

INSERT INTO cim_revenue (id, billno, billstatus, finbillno, datasource, basis, revenuetype, revenuedays, expiredate,
    copies, iopv, revenueamount, amount) VALUES
(1, 'RV-001', 'C', 1, 'revenue', 'A365', 'interest', 22, '2026-02-01', 0, 1, 50, 45),
(2, 'RV-002', 'C', 1, 'revenue', 'A365', 'interest', 89, '2026-05-01', 0, 1, 30, 30),
(3, 'RV-003', 'B', 1, 'revenue', 'A365', 'interest', 30, '2026-06-01', 0, 1, 999, 999),
(4, 'RV-004', 'C', 4, 'revenue', 'A365', 'interest', 30, '2026-05-01', 0, 1, 20, 18);

INSERT INTO cim_netvalue VALUES (1, 2, '2026-02-01', 1.25), (2, 2, '2026-06-01', 1.3);

INSERT INTO am_accountbalance VALUES
(1, 101, 1, '2026-01-01', 50000), (2, 101, 1, '2026-06-01', 60000), (3, 102, 1, '2026-06-01', 20000),
(4, 103, 2, '2026-06-01', 8000), (5, 103, 1, '2026-06-01', 1000);
