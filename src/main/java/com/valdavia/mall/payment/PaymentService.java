/*
 * Creates and confirms payments for orders and returns them with card and account numbers masked.
 * pay loads the order through OrderService.detail with the caller and admin flag and requires the
 * order to be PENDING. It encrypts any card or account number, then either stores a READY
 * virtual-account payment or stores a PAID one and moves the order to PAID. confirmVbank later
 * turns a READY payment into PAID and moves the order the same way. Every returned record passes
 * through redact, which decrypts, masks and then clears the encrypted columns.
 */
package com.valdavia.mall.payment;

import com.valdavia.mall.admin.AuditService;
import com.valdavia.mall.common.CryptoUtil;
import com.valdavia.mall.order.MallOrder;
import com.valdavia.mall.order.OrderService;
import com.valdavia.mall.order.mapper.OrderMapper;
import com.valdavia.mall.payment.mapper.PaymentMapper;

import java.util.Random;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class PaymentService {
    private final PaymentMapper paymentMapper;
    private final OrderMapper orderMapper;
    private final OrderService orderService;
    private final CryptoUtil crypto;
    private final AuditService auditService;

    public record PayRequest(
            Long orderId,
            String method,       // 미지정 시 CARD
            String cardNo,       // 평문으로 받아 암호화 저장
            String accountNo,    // 평문으로 받아 암호화 저장
            String bank          // VBANK 시
    ){}

    @Transactional
    public MallPayment pay(String owner, boolean admin, PayRequest req) {
        // detail runs before anything is written, serving as the permission check, and its order
        // supplies the id, amount and order number used below.
        MallOrder o = orderService.detail(req.orderId(), owner, admin);
        if (!"PENDING".equals(o.getStatus())) {
            throw new RuntimeException("ERR-PAY-409: 결제 가능한 주문 상태가 아닙니다");
        }

        MallPayment p = new MallPayment();
        p.setOrderId(o.getId());
        p.setAmount(o.getPayAmount());
        // A missing method defaults to CARD, and upper-casing makes "vbank" take the VBANK branch.
        String method = req.method() == null ? "CARD" : req.method().toUpperCase();
        p.setMethod(method);

        // A null or blank number leaves its encrypted column null, so redact sets no masked value
        // for it.
        if (req.cardNo() != null && !req.cardNo().isBlank()) {
            p.setCardNoEnc(crypto.encrypt(req.cardNo()));
        }
        if (req.accountNo() != null && !req.accountNo().isBlank()) {
            p.setAccountNoEnc(crypto.encrypt(req.accountNo()));
        }

        if ("VBANK".equals(method)) {
            p.setStatus("READY");
            p.setVbankBank(req.bank() == null ? "샘플은행" : req.bank());
            // Three, four and six zero-padded digits; for example, draws of 7, 42 and 123 give
            // 007-0042-000123.
            p.setVbankNo(generateVbank());
            paymentMapper.insert(p);
        } else {
            // VBANK 외 = 즉시 PAID (PG 미연동)
            p.setStatus("PAID");
            // The gateway id takes the first 12 characters of a random UUID, eight hex digits, a
            // hyphen and three more, upper-cased, e.g. PG-1A2B3C4D-5E6.
            p.setPgTid("PG-" + UUID.randomUUID().toString().substring(0, 12).toUpperCase());
            paymentMapper.insert(p);
            // 결제 성공 → 주문 PAID 자동 전이
            orderService.transition(o.getId(), owner, true, "PAID");
        }

        auditService.log(owner, "PAYMENT", o.getOrderNo(),
                "%s %s amount=%s".formatted(method, p.getStatus(), p.getAmount()));
        // The row is read back by the id on p, so the response shows the stored values with only
        // masked numbers.
        return redact(paymentMapper.findById(p.getId()));
    }

    @Transactional
    public MallPayment confirmVbank(String owner, boolean admin, Long paymentId) {
        MallPayment p = paymentMapper.findById(paymentId);
        if (p == null) throw new RuntimeException("ERR-PAY-404: 결제 정보 없음");
        orderService.detail(p.getOrderId(), owner, admin);   // 권한 검증
        // Only READY payments, which pay creates just for VBANK, can be confirmed; a second
        // confirm finds PAID and fails with ERR-PAY-409.
        if (!"READY".equals(p.getStatus())) {
            throw new RuntimeException("ERR-PAY-409: 입금 대기 상태가 아닙니다");
        }
        paymentMapper.updateStatus(paymentId, "PAID");
        orderService.transition(p.getOrderId(), owner, true, "PAID");
        auditService.log(owner, "PAYMENT_VBANK_CONFIRM", String.valueOf(p.getOrderId()), "PAID");
        return redact(paymentMapper.findById(paymentId));
    }

    public MallPayment getByOrder(Long orderId, String owner, boolean admin) {
        orderService.detail(orderId, owner, admin);   // 권한 검증
        // When the order has no payment, null is returned as is and redact is not called.
        MallPayment p = paymentMapper.findByOrderId(orderId);
        return p == null ? null : redact(p);
    }

    /** 암호화 컬럼 복호화 후 마스킹한 *Masked 필드 채움. 평문 전체는 응답에 포함하지 않음 */
    private MallPayment redact(MallPayment p) {
        // Each decrypted number goes through CryptoUtil.maskTail, and both encrypted columns are
        // then nulled on the returned object, so neither ciphertext nor plaintext reaches the
        // response.
        if (p.getCardNoEnc() != null && !p.getCardNoEnc().isEmpty()) {
            p.setCardMasked(CryptoUtil.maskTail(crypto.decrypt(p.getCardNoEnc())));
        }
        if (p.getAccountNoEnc() != null && !p.getAccountNoEnc().isEmpty()) {
            p.setAccountMasked(CryptoUtil.maskTail(crypto.decrypt(p.getAccountNoEnc())));
        }
        p.setCardNoEnc(null);
        p.setAccountNoEnc(null);
        return p;
    }

    /**
     * A new Random is made on each call, and the digits are not checked against existing payments.
     */
    private String generateVbank() {
        Random r = new Random();
        return "%03d-%04d-%06d".formatted(r.nextInt(1000), r.nextInt(10000), r.nextInt(1000000));
    }
}
