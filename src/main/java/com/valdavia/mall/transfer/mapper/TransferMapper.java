package com.valdavia.mall.transfer.mapper;

import com.valdavia.mall.transfer.MallTransfer;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface TransferMapper {
    List<MallTransfer> findAll(@Param("status") String status,
                               @Param("storeId") Long storeId);
    MallTransfer       findById(@Param("id") Long id);
    int                insert(MallTransfer t);
    /**
     * approvedBy holds whoever changed the status, including the rejecter. Only a REQUESTED row
     * changes; 0 means it was already handled.
     */
    int                updateStatus(@Param("id") Long id,
                                    @Param("status") String status,
                                    @Param("approvedBy") String approvedBy);
}
