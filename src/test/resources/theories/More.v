Require Import Arith.

Lemma sub_zero_r : forall n : nat, n - 0 = n.
Proof.
intros n.
induction n as [| n IHn].
reflexivity.
simpl.
reflexivity.
Qed.

Lemma mul_one_r : forall n : nat, n * 1 = n.
Proof.
intros n.
induction n as [| n IHn].
reflexivity.
simpl.
rewrite IHn.
reflexivity.
Qed.

Lemma max_zero_r : forall n : nat, max n 0 = n.
Proof.
intros n.
destruct n.
reflexivity.
reflexivity.
Qed.
