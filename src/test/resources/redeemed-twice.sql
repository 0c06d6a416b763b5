-- The sample data, with FS-002 (10000 copies at 1.2) redeemed a second time: 1000 copies at 1.35.
RUNSCRIPT FROM 'stubs/kd/bos/report/sample.sql';
INSERT INTO cim_redeem (id, billno, billstatus, finbillno, redeemway, amount, copies, iopv, realrevenue, redeemdate,
    expiredate, tradechannel, bebankstatus, isrenewal) VALUES
(5, 'RD-005', 'C', 2, 'copies_redeem', 1350, 1000, 1.35, 150, '2026-07-10', '2026-07-10', 'offline', NULL, FALSE);
